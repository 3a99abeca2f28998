package com.callalin.core.session.model;

/**
 * A signed-in user's session.
 */
public class NXToySession {
    private long npsn;

    public long getNpsn() {
        return npsn;
    }
}
