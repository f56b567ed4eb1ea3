/*
 * Device makers with display names. ManufacturerInfo parcels them by ordinal, so their order
 * matters.
 */
package com.callelia.cycliqpluskaroo.data.info;

/**
 * Makers of the supported devices.
 */
public enum Manufacturer {
    CALLELIA("Callelia");

    private final String name;

    Manufacturer(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
