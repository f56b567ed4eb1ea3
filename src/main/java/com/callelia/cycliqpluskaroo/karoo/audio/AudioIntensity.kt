package com.callelia.cycliqpluskaroo.karoo.audio

/**
 * Scales the length and pitch of alert beeps, per Karoo model (the K2 and the later ones).
 */
enum class AudioIntensity(
    val durationMultiplierK2: Double,
    val durationMultiplierK24: Double,
    val frequencyMultiplierK2: Double,
    val frequencyMultiplierK24: Double,
) {
    Quiet(0.85, 0.85, 1.0, 1.0),
    Normal(1.0, 1.0, 1.0, 1.0),
    Loud(1.1, 1.1, 1.0, 1.0),
    Loudest(1.25, 1.25, 1.0, 1.0);

    companion object {
        /** Compared without case; an unknown name gives Normal. */
        fun fromName(name: String?): AudioIntensity =
            entries.firstOrNull { it.name.equals(name, ignoreCase = true) } ?: Normal
    }
}
