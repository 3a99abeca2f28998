package com.callalin.nexonanalyticssdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own preference file, which keeps the device's mid.
 */
class NxSharedPreference {
    private static final String PREFERENCE_NAME = "NxPreference";
    private static final String VALUE_NOT_EXIST = "isNotExist";

    private SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored mid, or "isNotExist" when none is stored.
     */
    public String getUuidInNxPreference(Context context) {
        return preferences(context).getString(NxLogInfo.KEY_MID, VALUE_NOT_EXIST);
    }

    public void setDataInNxPreference(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).commit();
    }
}
