package com.callalin.core.session;

import com.callalin.core.session.model.NXToySession;

/**
 * Holds the signed-in session. Sign-in belongs to the account SDK, which this program does not
 * hold, so there is no session until it signs in.
 */
public class NXToySessionManager {
    private static final NXToySessionManager instance = new NXToySessionManager();

    private NXToySession session;

    public static NXToySessionManager getInstance() {
        return instance;
    }

    public NXToySession getSession() {
        return session;
    }
}
