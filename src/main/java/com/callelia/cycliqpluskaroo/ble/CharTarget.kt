/*
 * Enumerates two targets, KEY1 and KEY2.
 */
package com.callelia.cycliqpluskaroo.ble

enum class CharTarget {
    KEY1,

    KEY2
}
