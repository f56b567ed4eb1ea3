package com.callelia.cycliqpluskaroo.data.message;

/**
 * Kinds of service messages. A kept type is stored and replayed to listeners that register later
 * (the latest message of that type); the others are commands that only go to current listeners.
 */
public enum MessageType {
    RIDE_STATUS(true),
    UPDATE_AVAILABLE(true),
    AUDIO_ALERT(false),
    AUDIO_ALERT_DISABLE(false),
    AUDIO_ALERT_TOGGLE(false),
    AUDIO_ALERT_ENABLE(false);

    private final boolean kept;

    MessageType(boolean kept) {
        this.kept = kept;
    }

    public boolean isKept() {
        return kept;
    }
}
