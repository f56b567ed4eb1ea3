/*
 * Names three kinds of device key: notification, command and output.
 */
package com.callelia.cycliqpluskaroo.data.device

enum class DeviceKeyType {
    NOTIFICATION,
    COMMAND,
    OUTPUT
}
