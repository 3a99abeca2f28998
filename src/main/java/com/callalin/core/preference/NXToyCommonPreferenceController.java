package com.callalin.core.preference;

import android.content.SharedPreferences;

/**
 * The account SDK's common preference store. It is loaded by the account SDK's sign-in, which this
 * program does not hold, so until then there is no store.
 */
public class NXToyCommonPreferenceController {
    private static final String KEY_UUID = "uuid";
    private static final NXToyCommonPreferenceController instance = new NXToyCommonPreferenceController();

    private SharedPreferences preference;

    public static NXToyCommonPreferenceController getInstance() {
        return instance;
    }

    /**
     * The loaded store, or null while none is loaded.
     */
    public SharedPreferences getPreference() {
        return preference;
    }

    public String getUUID() {
        return preference == null ? "" : preference.getString(KEY_UUID, "");
    }
}
