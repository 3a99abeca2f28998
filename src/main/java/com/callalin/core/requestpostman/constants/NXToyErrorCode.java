/*
 * Error codes of the account service, each carrying the number that getCode returns.
 */
package com.callalin.core.requestpostman.constants;

public enum NXToyErrorCode {
    LOGIN_USER_CANCELED(10001);

    private final int code;

    NXToyErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
