package com.callelia.cycliqpluskaroo.karoo.service.messages;

import com.callelia.cycliqpluskaroo.data.message.AudioAlertMessage;
import com.callelia.cycliqpluskaroo.data.message.Message;
import com.callelia.cycliqpluskaroo.data.message.MessageType;
import com.callelia.cycliqpluskaroo.karoo.service.listeners.WeakListenerList;

import java.util.function.Consumer;

/**
 * Splits the messages the main service relays by type for the extension's parts. The extension
 * consumes one kind: audio alerts (MessageType.AUDIO_ALERT), which are commands and so are never
 * replayed. Listeners are held weakly and called on the main thread.
 */
public class CustomMessageClient {

    private final WeakListenerList<Consumer<AudioAlertMessage>> audioAlertListeners = new WeakListenerList<>();
    /** Tells the service client that a listener came, so that it listens to the service. */
    private final Runnable onListener;

    public CustomMessageClient(Runnable onListener) {
        this.onListener = onListener;
    }

    public void registerAudioAlertWeakListener(Consumer<AudioAlertMessage> listener) {
        audioAlertListeners.add(listener);
        onListener.run();
    }

    public boolean hasListeners() {
        return !audioAlertListeners.isEmpty();
    }

    /** A message from the service (ParcelableRunnable kind 0). */
    public void onMessage(Message message) {
        if (message.getMessageType() != MessageType.AUDIO_ALERT) return;
        AudioAlertMessage alert = message instanceof AudioAlertMessage
                ? (AudioAlertMessage) message
                : new AudioAlertMessage(message.getText(), true);
        audioAlertListeners.forEach(listener -> listener.accept(alert));
    }
}
