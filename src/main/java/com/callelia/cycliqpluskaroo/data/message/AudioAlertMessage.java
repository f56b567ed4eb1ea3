package com.callelia.cycliqpluskaroo.data.message;

/**
 * Asks the extension to play an alert tone by its name, scaled by the intensity preference or not.
 */
public class AudioAlertMessage extends Message {

    private final String name;
    private final boolean adjustIntensity;

    public AudioAlertMessage(String name, boolean adjustIntensity) {
        super(MessageType.AUDIO_ALERT, name);
        this.name = name;
        this.adjustIntensity = adjustIntensity;
    }

    public String getName() {
        return name;
    }

    public boolean getAdjustIntensity() {
        return adjustIntensity;
    }
}
