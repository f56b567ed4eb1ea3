package com.callelia.cycliqpluskaroo.ble

/**
 * Gate on the INFO_SYNC response: while a sync frame is awaited, any payload that does not
 * look like a real sync frame is dropped instead of parsed.
 */
object SyncResponseGate {

    /** Shortest accepted INFO_SYNC payload. */
    private const val INFO_SYNC_MIN_LEN = 20

    /** True if [payload] looks like a real INFO_SYNC response (sync magic `0xAF` at byte 0 AND
     *  proper length) -- the only frame we accept while awaiting one. */
    fun isSyncFramePayload(payload: ByteArray): Boolean =
        payload.size >= INFO_SYNC_MIN_LEN && (payload[0].toInt() and 0xFF) == 0xAF

    /** True iff an INFO_SYNC response must be DROPPED rather than parsed. */
    fun shouldDropAsSpuriousSyncResponse(isAwaitingSyncFrame: Boolean, payload: ByteArray): Boolean =
        isAwaitingSyncFrame && !isSyncFramePayload(payload)
}
