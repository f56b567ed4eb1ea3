/*
 * Robolectric tests of the data types: DeviceId with its BLE and triple forms and its parcelling,
 * DataInfo parcelling, default device names from resources, Karoo key-code mapping, and the tap
 * counter that turns DevMode on. Parcel round trips go through parcelled, which writes, rewinds,
 * reads and always recycles the Parcel.
 */
package com.callelia.cycliqpluskaroo.data

import android.os.Parcel
import com.callelia.cycliqpluskaroo.data.device.BatteryInfo
import com.callelia.cycliqpluskaroo.data.device.DeviceId
import com.callelia.cycliqpluskaroo.data.device.DeviceName
import com.callelia.cycliqpluskaroo.data.device.DeviceType
import com.callelia.cycliqpluskaroo.data.info.DataInfo
import com.callelia.cycliqpluskaroo.data.info.DataType
import com.callelia.cycliqpluskaroo.data.input.KarooKey
import com.callelia.cycliqpluskaroo.utils.DevMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DeviceDataTest {

    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * Writes and reads through one Parcel; the finally block recycles it even when reading throws.
     */
    private fun <T> parcelled(write: (Parcel) -> Unit, read: (Parcel) -> T): T {
        val parcel = Parcel.obtain()
        try {
            write(parcel)
            // Rewinds to the start so the read sees what was just written.
            parcel.setDataPosition(0)
            return read(parcel)
        } finally {
            parcel.recycle()
        }
    }

    @Test
    fun bleDeviceIdsKeepAddressAndTypeThroughAParcel() {
        val id = DeviceId.fromBle("AA:BB:CC:DD:EE:01", DeviceType.FLY12_SPORT.value)
        val copy = parcelled({ id.writeToParcel(it, 0) }, { DeviceId.CREATOR.createFromParcel(it) })
        assertEquals(id, copy)
        assertEquals(DeviceType.FLY12_SPORT, copy.deviceType)
        assertEquals("AA:BB:CC:DD:EE:01", copy.uid)
        // The address compares without regard to case, but the type is part of equality.
        assertEquals(id, DeviceId.fromBle("aa:bb:cc:dd:ee:01", DeviceType.FLY12_SPORT.value))
        assertNotEquals(id, DeviceId.fromBle("AA:BB:CC:DD:EE:01", DeviceType.FLY6_PRO.value))
    }

    @Test
    fun tripleUidsParseAndBadOnesAreRejected() {
        // The text form is three numbers joined by hyphens, read in order.
        assertEquals(DeviceId(123, 56584, 5), DeviceId("123-56584-5"))
        // A BLE address is rejected as a triple uid with IllegalArgumentException, and a part that
        // is not a number gives NumberFormatException.
        assertTrue(runCatching { DeviceId("AA:BB:CC:DD:EE:01") }.exceptionOrNull() is IllegalArgumentException)
        assertTrue(runCatching { DeviceId("1-x-3") }.exceptionOrNull() is NumberFormatException)
    }

    @Test
    fun dataInfoCarriesItsValueThroughAParcel() {
        val info = DataInfo(DataType.BATTERY, 42L, BatteryInfo(77))
        val copy = parcelled({ info.writeToParcel(it, 0) }, { DataInfo.CREATOR.createFromParcel(it) })
        assertEquals(DataType.BATTERY, copy.type)
        assertEquals(42L, copy.timestamp)
        // The parcelled value comes back as the same concrete type, here BatteryInfo.
        assertEquals(77, (copy.value as BatteryInfo).value)
    }

    @Test
    fun defaultNamesComeFromTheAppResources() {
        assertEquals("Fly12 Sport", DeviceName.getDefaultName(context, DeviceId.fromBle("A", DeviceType.FLY12_SPORT.value)))
        assertEquals("Fly6 Pro", DeviceName.getDefaultName(context, DeviceId.fromBle("B", DeviceType.FLY6_PRO.value)))
        // An id that is not a BLE light gets "Sensor" followed by its first number.
        assertEquals("Sensor 7", DeviceName.getDefaultName(context, DeviceId(7, 1, 0)))
    }

    @Test
    fun karooKeyCodesMapToButtons() {
        assertEquals(KarooKey.TOP_LEFT, KarooKey.fromKeyCode(260))
        assertEquals(KarooKey.TOP_RIGHT, KarooKey.fromKeyCode(261))
        assertEquals(KarooKey.BOTTOM_RIGHT, KarooKey.fromKeyCode(262))
        // Key code 4 maps to the bottom-left button; an unmapped code such as 66 gives INVALID.
        assertEquals(KarooKey.BOTTOM_LEFT, KarooKey.fromKeyCode(4))
        assertEquals(KarooKey.INVALID, KarooKey.fromKeyCode(66))
    }

    /**
     * Seven taps in a row enable dev mode: the first six return false and the seventh returns
     * true.
     */
    @Test
    fun sevenQuickTapsToggleDevMode() {
        assertFalse(DevMode.isEnabled(context))
        repeat(6) { assertFalse(DevMode.recordTap(context)) }
        assertTrue(DevMode.recordTap(context))
        assertTrue(DevMode.isEnabled(context))
    }
}
