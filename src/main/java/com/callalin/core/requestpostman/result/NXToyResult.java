/*
 * Plain holder of an account service answer, filled through its public fields or the four-argument
 * constructor and printed by toString.
 */
package com.callalin.core.requestpostman.result;

/**
 * An account service answer: errorCode 0 is success.
 */
public class NXToyResult {
    public int errorCode;
    public String errorText;
    public String errorDetail;
    public int requestTag;

    public NXToyResult() {
    }

    public NXToyResult(int errorCode, String errorText, String errorDetail, int requestTag) {
        this.errorCode = errorCode;
        this.errorText = errorText;
        this.errorDetail = errorDetail;
        this.requestTag = requestTag;
    }

    @Override
    public String toString() {
        // Uses the runtime class's simple name, so a subclass prints its own name before these
        // four fields.
        return getClass().getSimpleName() + "(errorCode=" + errorCode + ", errorText=" + errorText
                + ", errorDetail=" + errorDetail + ", requestTag=" + requestTag + ")";
    }
}
