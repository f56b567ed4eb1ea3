package com.callelia.cycliqpluskaroo.ble

/**
 * Side-by-side parity verifier for a direct listener path and a bridged listener path.
 *
 * Wraps a real [com.callelia.cycliqpluskaroo.data.connection.IDeviceConnectionListener] and
 * captures every `onConnectionStatus` and `onData` call on each side, so that the two
 * captured call sequences can be drained and compared.
 */
class ParityVerifyingListener(
    private val real: com.callelia.cycliqpluskaroo.data.connection.IDeviceConnectionListener,
) {
    companion object {
        const val STRICT_BRIDGE_PARITY = false
    }

    /** Captured calls on each side for later comparison. */
    private val directStatus = java.util.concurrent.ConcurrentLinkedDeque<StatusRecord>()
    /**
     * Status and data calls go to separate deques, so a drain does not keep their relative order,
     * only the order within each kind.
     */
    private val directData = java.util.concurrent.ConcurrentLinkedDeque<DataRecord>()
    private val bridgeStatus = java.util.concurrent.ConcurrentLinkedDeque<StatusRecord>()
    private val bridgeData = java.util.concurrent.ConcurrentLinkedDeque<DataRecord>()

    /**
     * Listener for the direct path. Forwards to the real listener AND records every call.
     */
    val direct: com.callelia.cycliqpluskaroo.data.connection.IDeviceConnectionListener = object : com.callelia.cycliqpluskaroo.data.connection.IDeviceConnectionListener {
        override fun onConnectionStatus(
            deviceId: com.callelia.cycliqpluskaroo.data.device.DeviceId,
            connectionStatus: com.callelia.cycliqpluskaroo.data.connection.ConnectionStatus,
        ) {
            // Recorded before forwarding, so a call that makes `real` throw is still captured;
            // checkParity is then skipped for that call.
            directStatus.add(StatusRecord(deviceId, connectionStatus))
            real.onConnectionStatus(deviceId, connectionStatus)
            checkParity()
        }

        override fun onData(
            deviceId: com.callelia.cycliqpluskaroo.data.device.DeviceId,
            dataType: com.callelia.cycliqpluskaroo.data.info.DataType,
            data: android.os.Parcelable,
        ) {
            // The payload is reduced to a string key, so records on the two sides compare by value
            // through data-class equality rather than by Parcelable identity.
            directData.add(DataRecord(deviceId, dataType, payloadKey(dataType, data)))
            real.onData(deviceId, dataType, data)
            checkParity()
        }
    }

    /**
     * Listener for the bridged path. Doesn't forward to `real`; it only records every call
     * so that the bridged stream can be compared against the direct one.
     */
    val bridged: com.callelia.cycliqpluskaroo.data.connection.IDeviceConnectionListener = object : com.callelia.cycliqpluskaroo.data.connection.IDeviceConnectionListener {
        override fun onConnectionStatus(
            deviceId: com.callelia.cycliqpluskaroo.data.device.DeviceId,
            connectionStatus: com.callelia.cycliqpluskaroo.data.connection.ConnectionStatus,
        ) {
            // The bridged side never reaches `real`, so the real listener gets each event once,
            // from the direct path only.
            bridgeStatus.add(StatusRecord(deviceId, connectionStatus))
            checkParity()
        }

        override fun onData(
            deviceId: com.callelia.cycliqpluskaroo.data.device.DeviceId,
            dataType: com.callelia.cycliqpluskaroo.data.info.DataType,
            data: android.os.Parcelable,
        ) {
            bridgeData.add(DataRecord(deviceId, dataType, payloadKey(dataType, data)))
            checkParity()
        }
    }

    // Called after every captured call; performs no comparison itself.
    private fun checkParity() {
    }

    /** Derives a parity-comparable key from a Parcelable payload based on dataType. */
    private fun payloadKey(
        dataType: com.callelia.cycliqpluskaroo.data.info.DataType,
        data: android.os.Parcelable,
    ): String = when (dataType) {
        // The casts assume the payload class matches dataType; a mismatch throws
        // ClassCastException inside the listener call. Example: a LightInfo with mode 2 that is on
        // gives "lgt=mode=2/on=true". Other types fall back to toString().
        com.callelia.cycliqpluskaroo.data.info.DataType.BATTERY -> {
            "bat=${(data as com.callelia.cycliqpluskaroo.data.device.BatteryInfo).value}"
        }
        com.callelia.cycliqpluskaroo.data.info.DataType.RECORDING -> {
            "rec=${(data as com.callelia.cycliqpluskaroo.data.device.RecordingInfo).isRecording}"
        }
        com.callelia.cycliqpluskaroo.data.info.DataType.LIGHT -> {
            val l = data as com.callelia.cycliqpluskaroo.data.device.LightInfo
            "lgt=mode=${l.mode}/on=${l.isOn}"
        }
        com.callelia.cycliqpluskaroo.data.info.DataType.LIGHT_PATTERN -> {
            val lp = data as com.callelia.cycliqpluskaroo.data.device.LightPatternInfo
            "lpattern=mask=${lp.patternMask}/mode=${lp.currentMode}"
        }
        else -> data.toString()
    }

    /** Returns the captured bridged-side traffic since the last drain and clears it. */
    internal fun drainBridged(): Pair<List<StatusRecord>, List<DataRecord>> {
        // Each record is taken off as it is returned, so a call captured meanwhile stays for the
        // next drain.
        val s = generateSequence(bridgeStatus::pollFirst).toList(); val d = generateSequence(bridgeData::pollFirst).toList()
        return s to d
    }

    /** Returns the captured direct-side traffic since the last drain and clears it. */
    internal fun drainDirect(): Pair<List<StatusRecord>, List<DataRecord>> {
        val s = generateSequence(directStatus::pollFirst).toList(); val d = generateSequence(directData::pollFirst).toList()
        return s to d
    }

    /**
     * Data classes, so drained lists from the two sides can be compared directly with ==.
     */
    data class StatusRecord(
        val deviceId: com.callelia.cycliqpluskaroo.data.device.DeviceId,
        val status: com.callelia.cycliqpluskaroo.data.connection.ConnectionStatus,
    )
    data class DataRecord(
        val deviceId: com.callelia.cycliqpluskaroo.data.device.DeviceId,
        val dataType: com.callelia.cycliqpluskaroo.data.info.DataType,
        val payloadKey: String,
    )

    /** Listener that ignores every call. */
    object Noop : com.callelia.cycliqpluskaroo.data.connection.IDeviceConnectionListener {
        /**
         * Accepts and discards every call, for places that need a listener but no output.
         */
        override fun onConnectionStatus(
            deviceId: com.callelia.cycliqpluskaroo.data.device.DeviceId,
            connectionStatus: com.callelia.cycliqpluskaroo.data.connection.ConnectionStatus,
        ) = Unit
        override fun onData(
            deviceId: com.callelia.cycliqpluskaroo.data.device.DeviceId,
            dataType: com.callelia.cycliqpluskaroo.data.info.DataType,
            data: android.os.Parcelable,
        ) = Unit
    }
}
