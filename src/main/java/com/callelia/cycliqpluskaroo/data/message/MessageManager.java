/*
 * Keeps only the most recent message of each kept type and drops messages by their text. Every
 * method locks the manager, and getMessages returns a copy.
 */
package com.callelia.cycliqpluskaroo.data.message;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the latest message of each kept type (MessageType.isKept) for replay to new listeners.
 */
public class MessageManager {

    private final Map<MessageType, Message> messages = new EnumMap<>(MessageType.class);

    public synchronized void messageReceived(Message message) {
        if (message.getMessageType().isKept()) {
            messages.put(message.getMessageType(), message);
        }
    }

    public synchronized List<Message> getMessages() {
        return new ArrayList<>(messages.values());
    }

    public synchronized void clearMessage(String text) {
        // Drops every stored message whose text equals the given one, whatever its type.
        messages.values().removeIf(message -> message.getText().equals(text));
    }

    public synchronized void clearMessages() {
        messages.clear();
    }
}
