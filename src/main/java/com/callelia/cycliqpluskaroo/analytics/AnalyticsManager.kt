package com.callelia.cycliqpluskaroo.analytics

import android.content.Context
import com.callelia.cycliqpluskaroo.data.device.DeviceType
import com.mixpanel.android.mpmetrics.MixpanelAPI
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject
import timber.log.Timber

/**
 * Mixpanel analytics: maps events and profile updates to Mixpanel calls.
 */
object AnalyticsManager {

    /**
     * Stays null until init succeeds; every call below is then a silent no-op.
     */
    private var mixpanel: MixpanelAPI? = null

    fun init(context: Context) {
        try {
            mixpanel = MixpanelAPI.getInstance(context, TOKEN, false)
            mixpanel?.setServerURL(EU_SERVER_URL)
            mixpanel?.registerSuperProperties(
                JSONObject().apply {
                    put("appVersion", "0.5")
                    put("buildType", "release")
                }
            )
            // Identify the profile by the current distinct id and stamp it.
            mixpanel?.let { mp ->
                mp.identify(mp.distinctId)
                mp.people.set(JSONObject().apply {
                    put("appVersion", "0.5")
                    put("buildType", "release")
                })
                // Unlike set, setOnce keeps the first stored value, so firstSeen survives later
                // inits.
                mp.people.setOnce(JSONObject().apply {
                    put("firstSeen", isoNow())
                })
            }
            Timber.i("AnalyticsManager initialized, mixpanel=%s", mixpanel != null)
        } catch (e: Exception) {
            // Failure is logged, not rethrown; mixpanel keeps whatever was assigned before the
            // throw.
            Timber.e(e, "AnalyticsManager init failed")
        }
    }

    fun flush() { mixpanel?.flush() }

    /** Current time as an ISO 8601 UTC string. */
    private fun isoNow(): String {
        // A new formatter per call, since SimpleDateFormat is not thread-safe; Locale.US keeps the
        // digits ASCII.
        val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        f.timeZone = TimeZone.getTimeZone("UTC")
        return f.format(Date())
    }

    /** Adds an arbitrary key/value to the profile (people properties). */
    fun setProfile(key: String, value: Any) {
        mixpanel?.people?.set(key, value)
    }

    /** Adds an arbitrary batch of properties to the profile. */
    fun setProfile(properties: JSONObject) {
        mixpanel?.people?.set(properties)
    }

    /** Sets properties once — will not overwrite if already set. */
    fun setProfileOnce(properties: JSONObject) {
        mixpanel?.people?.setOnce(properties)
    }

    /** Increment a numeric profile property. */
    @JvmOverloads
    fun incrementProfile(key: String, by: Double = 1.0) {
        mixpanel?.people?.increment(key, by)
    }

    /** Marks a boolean profile flag, only writing to Mixpanel on the FIRST
     *  call per process; repeated calls are no-ops. */
    fun markProfileFlag(key: String) {
        // Set.add returns false for a known key, so only the first call per key writes; the set
        // lives in memory and resets with the process.
        if (!profileFlagsSetThisSession.add(key)) return
        mixpanel?.people?.set(key, true)
    }

    /** Super property — added to every subsequent tracked event. */
    fun registerSuperProperty(key: String, value: Any) {
        mixpanel?.registerSuperProperties(JSONObject().put(key, value))
    }

    fun track(event: String) {
        mixpanel?.track(event)
        // Flushing after every event sends it immediately instead of waiting for a batch.
        mixpanel?.flush()
    }

    fun track(event: String, props: JSONObject.() -> Unit) {
        val properties = JSONObject()
        props(properties)
        mixpanel?.track(event, properties)
        mixpanel?.flush()
    }

    /** Data-field ids and profile flags already sent in this process. */
    private val dataFieldsTrackedThisSession = Collections.synchronizedSet(LinkedHashSet<String>())
    private val profileFlagsSetThisSession   = Collections.synchronizedSet(LinkedHashSet<String>())

    /** Fires a `datafield_shown` event at most once per data-field id per
     *  process. */
    fun trackDataFieldShown(typeId: String) {
        // The flag marking below runs on every call; markProfileFlag does its own dedupe.
        if (dataFieldsTrackedThisSession.add(typeId)) {
            track("datafield_shown") { put("typeId", typeId) }
        }
        // Mark the profile flag for the kind of field shown.
        when {
            // A typeId containing both markers only marks usesDeviceControls, as the first match
            // wins.
            typeId.contains("DEVICE_CONTROLS") -> markProfileFlag("usesDeviceControls")
            typeId.contains("BATTERY_PERCENTAGE") -> markProfileFlag("usesBatteryFields")
        }
    }

    fun trackDevice(event: String, deviceType: DeviceType, props: JSONObject.() -> Unit = {}) {
        val properties = JSONObject()
        // Put before props runs, so props can overwrite deviceType.
        properties.put("deviceType", trackType(deviceType))
        props(properties)
        mixpanel?.track(event, properties)
        mixpanel?.flush()
    }

    fun trackType(deviceType: DeviceType): String = when (deviceType) {
        DeviceType.FLY12_SPORT -> "Fly12Sport"
        DeviceType.FLY6_PRO    -> "Fly6Pro"
        else                   -> "Unknown"
    }

    private const val EU_SERVER_URL    = "https://api-eu.mixpanel.com"
    private const val TOKEN             = "YOUR_MIXPANEL_TOKEN"
}
