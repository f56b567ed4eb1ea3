/*
 * String constants for device-control intents: the EXTRA_ keys name the extras that
 * DeviceControlActionActivity reads, and the ACTION_ values are carried in the EXTRA_ACTION extra
 * to choose its branch.
 */
package com.callelia.cycliqpluskaroo.karoo.devicecontrol.actions

object DeviceControlBroadcast {
    const val ACTION = "com.callelia.cycliqpluskaroo.action.DEVICE_CONTROL"

    const val EXTRA_ACTION = "action"
    const val EXTRA_DEVICE_ID = "device_id"
    const val EXTRA_DEVICE_IDS = "device_ids"
    const val EXTRA_DEVICE_ON = "device_on"
    const val EXTRA_RECORDING = "recording"
    const val EXTRA_LIGHT_ON = "light_on"
    const val EXTRA_CONNECTION_STATUS = "connection_status"
    const val EXTRA_DEBUG = "debug"

    /**
     * Changing any of these strings changes which branch an incoming intent reaches.
     */
    const val ACTION_LIGHT = "light"
    const val ACTION_RECORD = "record"
    const val ACTION_LOCK = "lock"
    const val ACTION_PHOTO = "photo"
    const val ACTION_POWER = "power"
    const val ACTION_SELECT_DEVICE = "select_device"
    const val ACTION_DEBUG = "debug"
}
