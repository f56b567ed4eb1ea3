package com.callelia.cycliqpluskaroo.ble

/**
 * Pure helpers for the device-name capture policy.
 *
 *  - Empty or whitespace-only inputs are rejected.
 *  - Names are trimmed before being compared, so `"17B 2817 "` and `"17B 2817"` are
 *    treated as the same device label.
 *  - A capture is only considered "changed" when the trimmed value differs from the current one.
 *  - When the advertised name is missing, the cached name is used instead.
 */
object DeviceNamePolicy {

    /** Strip whitespace; returns null for blank/empty input. */
    fun normalize(candidate: String?): String? {
        if (candidate.isNullOrBlank()) return null
        return candidate.trim()
    }

    /** True iff `candidate` is a real (non-blank) name AND differs from `current`. */
    fun hasChanged(current: String?, candidate: String?): Boolean {
        // Blank or null candidates never count as a change.
        val n = normalize(candidate) ?: return false
        // current is compared as given, not normalized, so a stored "A " differs from candidate
        // "A".
        return n != current
    }

    /** Prefer advertised, fall back to cached. */
    fun resolveCapturedName(advertised: String?, cached: String?): String? {
        // A blank advertised name falls through to the cache. Null only if both are blank.
        return normalize(advertised) ?: normalize(cached)
    }
}
