/*
 * Request tags of the account service, each with the number that getValue returns.
 */
package com.callalin.core.requestpostman.constants;

public enum NXToyRequestTag {
    AgreeTerms(1);

    private final int value;

    NXToyRequestTag(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
