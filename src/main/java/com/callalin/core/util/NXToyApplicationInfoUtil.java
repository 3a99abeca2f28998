package com.callalin.core.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.callalin.core.log.ToyLog;

/**
 * Reads the service ids that the app declares as meta-data in AndroidManifest.xml.
 */
public class NXToyApplicationInfoUtil {
    public static final String META_ANALYTICS_SERVICE_ID = "NXAnalyticsServiceID";
    public static final String META_SERVICE_ID = "NXToyServiceID";

    public String getAnalyticsServiceID(Context context) {
        return getMetaData(context, META_ANALYTICS_SERVICE_ID);
    }

    public String getServiceID(Context context) {
        return getMetaData(context, META_SERVICE_ID);
    }

    /**
     * The value as text (a number in the manifest comes back as a number), or null when it or the
     * context is missing.
     */
    private String getMetaData(Context context, String key) {
        if (context == null) {
            return null;
        }
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            Object value = metaData == null ? null : metaData.get(key);
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            ToyLog.d("NXToyApplicationInfoUtil : package not found.", "key", key);
            return null;
        }
    }
}
