package com.callelia.cycliqpluskaroo.ble

import java.util.UUID

/**
 * Carries the resolved GATT characteristic configuration of a device profile.
 */
data class GattCharacteristicSnapshot(
    val profileName: String,
    val serviceUuid: UUID,
    val key1Uuid: UUID?,
    val key2Uuid: UUID?,
    val key4Uuid: UUID?,
    val key6Uuid: UUID?,
    val notifyUuids: List<UUID>,
)
