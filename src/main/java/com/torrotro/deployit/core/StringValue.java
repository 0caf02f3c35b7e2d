/*
 * Holds one string, and toPublicFacingValue() and toString() both return it unchanged, null
 * included.
 */
package com.torrotro.deployit.core;

public class StringValue {

    private final String value;

    public StringValue(String value) {
        this.value = value;
    }

    public String toPublicFacingValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
