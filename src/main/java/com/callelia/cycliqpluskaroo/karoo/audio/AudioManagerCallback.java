package com.callelia.cycliqpluskaroo.karoo.audio;

import com.callelia.cycliqpluskaroo.data.message.AudioAlertMessage;

import java.util.function.Consumer;

// Forwards an audio-alert message to the audio manager (the audio-alert consumer).
public final class AudioManagerCallback implements Consumer {
    public final int opcode;
    public final AudioManager manager;

    public AudioManagerCallback(AudioManager manager, int opcode) {
        this.opcode = opcode;
        this.manager = manager;
    }

    @Override
	public final void accept(Object object) {
		// Expects an AudioAlertMessage; anything else throws ClassCastException.
		AudioAlertMessage message = (AudioAlertMessage) object;
		manager.playAudio(message.getName(), message.getAdjustIntensity());
	}
}
