package com.callelia.cycliqpluskaroo.karoo.audio;

import com.callelia.cycliqpluskaroo.data.message.AudioAlertMessage;
import com.callelia.cycliqpluskaroo.data.preferences.PreferencesView;

import java.util.function.Consumer;

// Forwards the accepted value to the audio manager handler selected by opcode.
public final class AudioManagerCallback implements Consumer {
    public final int opcode;
    public final AudioManager manager;

    public AudioManagerCallback(AudioManager manager, int opcode) {
        this.opcode = opcode;
        this.manager = manager;
    }

    @Override
	public final void accept(Object object) {
		// Opcode 0 expects an AudioAlertMessage and any other opcode a PreferencesView; a
		// mismatched argument throws ClassCastException.
		switch (opcode) {
			// The break stops default, placed first, from falling into case 0.
			default: AudioManager.acceptPreferences(manager, (PreferencesView) object); break;
			case 0: AudioManager.acceptAudioAlertMessage(manager, (AudioAlertMessage) object); return;
		}
	}
}
