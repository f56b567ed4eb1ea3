/*
 * A parcelable bus message made of a type and a text. The parcel holds the type's ordinal followed
 * by the text.
 */
package com.callelia.cycliqpluskaroo.data.message;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * A message on the service's bus: its type and its text, which also identifies it for
 * clearMessage.
 */
public class Message implements Parcelable {

    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel source) {
            // Reads in the order writeToParcel writes. Subclass fields are not parcelled, so a
            // subclass comes back as a plain Message, which RideStatusMessage.parse rebuilds.
            return new Message(MessageType.values()[source.readInt()], source.readString());
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    private final MessageType messageType;
    private final String text;

    public Message(MessageType messageType, String text) {
        this.messageType = messageType;
        this.text = text;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public String getText() {
        return text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The ordinal ties the parcel to the enum order: reordering MessageType changes what a
        // written ordinal reads back as.
        dest.writeInt(messageType.ordinal());
        dest.writeString(text);
    }

    @NonNull
    @Override
    public String toString() {
        return messageType + ": " + text;
    }
}
