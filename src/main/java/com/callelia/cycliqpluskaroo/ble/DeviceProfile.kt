/*
 * Holds one device's service and characteristic UUIDs; uuidFor maps a CharTarget to a UUID, and
 * notifyUuids lists key6, then key4 unless it is null.
 */
package com.callelia.cycliqpluskaroo.ble

import java.util.UUID

data class DeviceProfile(
    val name: String,
    val serviceUuid: UUID,
    val key1: UUID?,
    val key2: UUID,
    val key4: UUID?,
    val key6: UUID,
    val powerOnTarget: CharTarget,
    val btvTarget: CharTarget
) {
    /** Characteristics to subscribe to for notifications. */
    fun notifyUuids(): List<UUID> = listOfNotNull(key6, key4)

    fun uuidFor(target: CharTarget): UUID = when (target) {
        // With key1 null, KEY1 falls back to key2, so both targets resolve to the same
        // characteristic.
        CharTarget.KEY1 -> key1 ?: key2
        CharTarget.KEY2 -> key2
    }
}
