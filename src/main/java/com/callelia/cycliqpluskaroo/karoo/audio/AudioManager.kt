/*
 * Turns named sound requests into Karoo beep patterns and dispatches them through the Karoo
 * system. AudioManager registers two weak listeners when it is built. One plays the sound named in
 * each incoming audio alert message. The other copies the enabled flag, the configured tone and
 * the intensity from each preferences update into fields that later calls read. Scaled patterns
 * pass each base frequency through f and each duration through d, which choose multipliers from
 * the current intensity by hardware type, while the preview path stretches only durations by a
 * named volume.
 */
package com.callelia.cycliqpluskaroo.karoo.audio

import com.callelia.cycliqpluskaroo.data.message.AudioAlertMessage
import com.callelia.cycliqpluskaroo.data.preferences.PreferencesView
import com.callelia.cycliqpluskaroo.karoo.CalleliaPlusKarooExtensionContext
import io.hammerhead.karooext.models.HardwareType
import io.hammerhead.karooext.models.PlayBeepPattern
import java.util.function.Consumer
import kotlin.math.max
import timber.log.Timber

/**
 * Until the first preferences update arrives, alerts are enabled, the tone is null and the
 * intensity is Normal, so playAlert at that point reaches the unknown-audio log in playAudio.
 */
class AudioManager(private val context: CalleliaPlusKarooExtensionContext) {
    /**
     * One step of a preview pattern. A null frequency is passed to PlayBeepPattern.Tone as is, for
     * the gap steps between beeps.
     */
    data class PreviewTone(val frequency: Int?, val durationMs: Int)

    /**
     * Scales only durations, never frequencies, and does not depend on hardware type or on the
     * intensity preference.
     */
    data class PreviewVolume(val durationMultiplier: Double) {
        companion object {
            /**
             * Any name other than the two listed, including null, gives 1.0, so the preview
             * durations stay as written.
             */
            fun fromName(name: String?): PreviewVolume = when (name) {
                "quiet" -> PreviewVolume(0.85)
                "loudest" -> PreviewVolume(1.25)
                else -> PreviewVolume(1.0)
            }
        }
    }

    /**
     * Starts at 0, so the first alert passes the time check in tryTriggerAudioAlert.
     */
    private var timestampLastAlert: Long = 0                    // Timestamp of the last alert we played
    private var enableAudioAlerts: Boolean = true               // Are audio alerts enabled
    private var audioAlertTone: String? = null                  // Preference for the audio alert tone to play
    /**
     * The gap check in tryTriggerAudioAlert is strict, so at 0 a second alert in the same
     * millisecond as the last is still skipped.
     */
    private var delayBetweenAlerts: Int = 0                     // Minimum delay between audio alerts, in ms

    /**
     * Replaced on each preferences update and read on every call to d and f, so a change applies
     * to the next pattern built.
     */
    private var intensity: AudioIntensity = AudioIntensity.Normal  // Volume/intensity scaling for beeps

    /**
     * Scales a base duration by the intensity multiplier for the current hardware type, with K2
     * using its own value and every other type using the K24 value. The result is truncated and
     * then raised to at least 50 ms. For example, a multiplier of 0.8 turns 350 into 280 but turns
     * 31 into 24, which is lifted to 50.
     */
    private fun d(baseDuration: Int): Int {
        val hardware = context.karooSystem.hardwareType
        val multiplier = if (hardware == HardwareType.K2) {
            intensity.durationMultiplierK2
        } else {
            intensity.durationMultiplierK24
        }
        return max((multiplier * baseDuration).toInt(), 50)
    }

    /**
     * Same multiplier choice as d, applied to a frequency. There is no lower bound here, so a
     * multiplier of 0.9 turns 4250 into 3825 by truncation.
     */
    private fun f(baseFrequency: Int): Int {
        val hardware = context.karooSystem.hardwareType
        val multiplier = if (hardware == HardwareType.K2) {
            intensity.frequencyMultiplierK2
        } else {
            intensity.frequencyMultiplierK24
        }
        return (multiplier * baseFrequency).toInt()
    }

    // Consumers are held in fields so that they don't get garbage collected, as they are registered as weak listeners
    private val playAudioConsumer = Consumer<AudioAlertMessage> { playAudio(it.name, it.adjustIntensity) }
    /**
     * Runs on each preferences update and overwrites all three fields together.
     */
    private val preferencesConsumer = Consumer<PreferencesView> { preferences ->
        enableAudioAlerts = preferences.isAudioAlertsEnabled(context.context)
        audioAlertTone = preferences.getAudioAlertTone(context.context)
        intensity = preferences.getAudioAlertIntensity(context.context)
    }

    /**
     * Registration happens in the constructor, so sounds can arrive through playAudioConsumer as
     * soon as the object exists.
     */
    init {
        context.serviceClient.customMessageClient.registerAudioAlertWeakListener(playAudioConsumer)

        // Listen to preferences
        context.serviceClient.registerPreferencesWeakListener(preferencesConsumer)
    }

    /** Public for AudioManagerCallback kind 0. */
    fun playAudio(audio: String?, adjustIntensity: Boolean = true) {
        // "disabled" is silent on purpose, while any other unmatched name, including null, is
        // logged. "karoo_bell_old" is what KarooBellUpdateAction renames a stored "karoo_bell" to,
        // so that those riders keep the bell they chose.
        when (audio) {
            "custom_double_beep" -> playDoubleBeep(adjustIntensity)
            "custom_single_beep" -> playSingleBeep(adjustIntensity)
            "karoo_generic" -> playKarooGeneric(adjustIntensity)
            "karoo_bell" -> playKarooBellNew(adjustIntensity)
            "karoo_bell_old" -> playKarooBellOld(adjustIntensity)
            "disabled" -> { }
            else -> Timber.i("Unknown audio requested '%s'", audio)
        }
    }

    /* ********************************************************************************************/
    /* Playing pattern alerts                                                                     */
    /* ********************************************************************************************/

    private fun playKarooGeneric(adjustIntensity: Boolean = true) {
        // With adjustIntensity the same steps as the raw pattern below are sent, but each passes
        // through f and d. The return keeps the raw pattern from also playing.
        if (adjustIntensity) {
            context.karooSystem.dispatch(
                PlayBeepPattern(
                    listOf(
                        PlayBeepPattern.Tone(f(5000), d(350)),
                        PlayBeepPattern.Tone(null, d(100)),
                        PlayBeepPattern.Tone(f(4250), d(100)),
                        PlayBeepPattern.Tone(null, d(50)),
                        PlayBeepPattern.Tone(f(4250), d(100)),
                        PlayBeepPattern.Tone(null, d(50)),
                        PlayBeepPattern.Tone(f(4250), d(100)),
                    ),
                ),
            )
            return
        }
        context.karooSystem.dispatch(
            PlayBeepPattern(
                listOf(
                    PlayBeepPattern.Tone(5000, 350),
                    PlayBeepPattern.Tone(null, 100),
                    PlayBeepPattern.Tone(4250, 100),
                    PlayBeepPattern.Tone(null, 50),
                    PlayBeepPattern.Tone(4250, 100),
                    PlayBeepPattern.Tone(null, 50),
                    PlayBeepPattern.Tone(4250, 100),
                ),
            ),
        )
    }

    // Play the configured alert tone
    fun playAlert() = tryTriggerAudioAlert { playAudio(audioAlertTone) }

    /**
     * Play a double beep
     */
    fun playDoubleBeep(adjustIntensity: Boolean = true) {
        // Same shape as the other sounds: a scaled pattern and then return, or the raw values.
        if (adjustIntensity) {
            context.karooSystem.dispatch(
                PlayBeepPattern(
                    listOf(
                        PlayBeepPattern.Tone(f(5000), d(350)),
                        PlayBeepPattern.Tone(null, d(150)),
                        PlayBeepPattern.Tone(f(5000), d(350)),
                    ),
                ),
            )
            return
        }
        context.karooSystem.dispatch(
            PlayBeepPattern(
                listOf(
                    PlayBeepPattern.Tone(5000, 350),
                    PlayBeepPattern.Tone(null, 150),
                    PlayBeepPattern.Tone(5000, 350),
                ),
            ),
        )
    }

    /**
     * Uses its own set of names, separate from playAudio's. Here "karoo_bell" previews the old
     * bell pattern, and "karoo_default" previews the generic one. Null is logged separately from
     * unknown names, and the volume is parsed before the match, whichever name is given.
     */
    fun playInRideAlertPreview(sound: String?, volume: String?) {
        val previewVolume = PreviewVolume.fromName(volume)
        when (sound) {
            null -> Timber.i("No in-ride alert sound selected for preview")
            "single_beep" -> playPreviewSingleBeep(previewVolume)
            "double_beep" -> playPreviewDoubleBeep(previewVolume)
            "karoo_default" -> playPreviewKarooGeneric(previewVolume)
            "karoo_bell" -> playPreviewKarooBellOld(previewVolume)
            else -> Timber.i("Unknown in-ride alert sound requested '%s'", sound)
        }
    }

    private fun playPreviewPattern(tones: List<PreviewTone>, volume: PreviewVolume) {
        // Each duration is multiplied and truncated, then raised to at least 50 ms. At "quiet"
        // (0.85), 350 becomes 297 and 50 becomes 42, which is lifted to 50.
        context.karooSystem.dispatch(
            PlayBeepPattern(
                tones.map { tone ->
                    PlayBeepPattern.Tone(
                        frequency = tone.frequency,
                        durationMs = max((tone.durationMs * volume.durationMultiplier).toInt(), 50),
                    )
                },
            ),
        )
    }

    private fun playPreviewSingleBeep(volume: PreviewVolume) {
        playPreviewPattern(listOf(PreviewTone(5000, 350)), volume)
    }

    private fun playPreviewDoubleBeep(volume: PreviewVolume) {
        playPreviewPattern(
            listOf(
                PreviewTone(5000, 350),
                PreviewTone(null, 150),
                PreviewTone(5000, 350),
            ),
            volume,
        )
    }

    private fun playPreviewKarooGeneric(volume: PreviewVolume) {
        playPreviewPattern(
            listOf(
                PreviewTone(5000, 350),
                PreviewTone(null, 100),
                PreviewTone(4250, 100),
                PreviewTone(null, 50),
                PreviewTone(4250, 100),
                PreviewTone(null, 50),
                PreviewTone(4250, 100),
            ),
            volume,
        )
    }

    /**
     * Same tones as playKarooBellOld, so the preview is of the old bell rather than
     * playKarooBellNew.
     */
    private fun playPreviewKarooBellOld(volume: PreviewVolume) {
        playPreviewPattern(
            listOf(
                PreviewTone(3750, 50),
                PreviewTone(5800, 200),
                PreviewTone(null, 50),
                PreviewTone(3750, 50),
                PreviewTone(5800, 300),
            ),
            volume,
        )
    }

    /**
     * The 31 ms steps pass through d, whose 50 ms floor makes them at least 50 ms when scaled. The
     * raw branch keeps them at 31 ms.
     */
    fun playKarooBellNew(adjustIntensity: Boolean = true) {
        if (adjustIntensity) {
            context.karooSystem.dispatch(
                PlayBeepPattern(
                    listOf(
                        PlayBeepPattern.Tone(f(2349), d(31)),
                        PlayBeepPattern.Tone(f(3520), d(125)),
                        PlayBeepPattern.Tone(null, d(31)),
                        PlayBeepPattern.Tone(f(2349), d(31)),
                        PlayBeepPattern.Tone(f(3520), d(406)),
                    ),
                ),
            )
            return
        }
        context.karooSystem.dispatch(
            PlayBeepPattern(
                listOf(
                    PlayBeepPattern.Tone(2349, 31),
                    PlayBeepPattern.Tone(3520, 125),
                    PlayBeepPattern.Tone(null, 31),
                    PlayBeepPattern.Tone(2349, 31),
                    PlayBeepPattern.Tone(3520, 406),
                ),
            ),
        )
    }

    fun playKarooBellOld(adjustIntensity: Boolean = true) {
        if (adjustIntensity) {
            context.karooSystem.dispatch(
                PlayBeepPattern(
                    listOf(
                        PlayBeepPattern.Tone(f(3750), d(50)),
                        PlayBeepPattern.Tone(f(5800), d(200)),
                        PlayBeepPattern.Tone(null, d(50)),
                        PlayBeepPattern.Tone(f(3750), d(50)),
                        PlayBeepPattern.Tone(f(5800), d(300)),
                    ),
                ),
            )
            return
        }
        context.karooSystem.dispatch(
            PlayBeepPattern(
                listOf(
                    PlayBeepPattern.Tone(3750, 50),
                    PlayBeepPattern.Tone(5800, 200),
                    PlayBeepPattern.Tone(null, 50),
                    PlayBeepPattern.Tone(3750, 50),
                    PlayBeepPattern.Tone(5800, 300),
                ),
            ),
        )
    }

    /**
     * Has no adjustIntensity flag, so this warning is always scaled by the current intensity and
     * hardware type.
     */
    fun playKarooDeviceWarning() {
        context.karooSystem.dispatch(
            PlayBeepPattern(
                listOf(
                    PlayBeepPattern.Tone(f(1975), d(125)),
                    PlayBeepPattern.Tone(null, d(125)),
                    PlayBeepPattern.Tone(f(1975), d(125)),
                    PlayBeepPattern.Tone(null, d(125)),
                    PlayBeepPattern.Tone(f(1975), d(125)),
                ),
            ),
        )
    }

    /**
     * The only pattern with a single step and no gap.
     */
    fun playSingleBeep(adjustIntensity: Boolean = true) {
        if (adjustIntensity) {
            context.karooSystem.dispatch(
                PlayBeepPattern(
                    listOf(
                        PlayBeepPattern.Tone(f(5000), d(350)),
                    ),
                ),
            )
            return
        }
        context.karooSystem.dispatch(
            PlayBeepPattern(
                listOf(
                    PlayBeepPattern.Tone(5000, 350),
                ),
            ),
        )
    }

    /* ********************************************************************************************/
    /* Trigger audio alert                                                                        */
    /* ********************************************************************************************/

    /**
     * Attempt to play an alert, if audio alerts are enabled and enough time has passed since the last one.
     */
    private fun tryTriggerAudioAlert(audioTrigger: Runnable) {
        // A disabled alert returns before the time check and leaves timestampLastAlert unchanged.
        if (!enableAudioAlerts) return

        // Only play an alert if the delay between alerts has passed since the last one
        if (System.currentTimeMillis() - timestampLastAlert > delayBetweenAlerts) {
            // The timestamp is read again after the trigger runs, so the next gap is measured from
            // when the dispatch returned, not from when the check passed.
            audioTrigger.run()

            // Remember this for next time
            timestampLastAlert = System.currentTimeMillis()
        }
    }
}
