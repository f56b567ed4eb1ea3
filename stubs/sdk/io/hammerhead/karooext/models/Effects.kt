/*
 * Stand-in for the Karoo SDK's models (io.hammerhead.karooext.models) that this project uses;
 * no registry serves the SDK. Written from this project's calls only.
 */
package io.hammerhead.karooext.models

/** What KarooSystemService.dispatch accepts. */
sealed interface KarooEffect

/** Asks the host for the Bluetooth radio, held under [resourceId] until released. */
data class RequestBluetooth(val resourceId: String) : KarooEffect

data class ReleaseBluetooth(val resourceId: String) : KarooEffect

/** Plays [tones] on the Karoo's beeper, in order; a tone without a frequency is a pause. */
data class PlayBeepPattern(val tones: List<Tone>) : KarooEffect {
    data class Tone(val frequency: Int?, val durationMs: Int)
}

enum class HardwareType { K2, KAROO }
