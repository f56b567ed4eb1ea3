package com.callelia.cycliqpluskaroo.data.connection;

/**
 * Status of the link to a device, as the service reports it to its listeners.
 */
public enum ConnectionStatus {
    NEW(0),
    CONNECTING(1),
    ESTABLISHED(2),
    CLOSED(3),
    INVALID(4);

    private final int value;

    ConnectionStatus(int value) {
        this.value = value;
    }

    /**
     * Returns the ConnectionStatus from value
     *
     * @return the ConnectionStatus or null if none has this value
     */
    public static ConnectionStatus fromValue(int value) {
        for (ConnectionStatus status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        return null;
    }

    public int getValue() {
        return value;
    }
}
