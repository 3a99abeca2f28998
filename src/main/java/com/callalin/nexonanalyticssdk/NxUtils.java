/*
 * Static helpers shared across the SDK: Gson conversion, filling the timestamp and sync
 * placeholders in a built log, UTC date formatting and parsing, scheme stripping, and device
 * identifiers (UUID, Android ID, local IPv4 address).
 */
package com.callalin.nexonanalyticssdk;

import android.content.Context;
import android.provider.Settings;

import com.google.gson.Gson;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

class NxUtils {

    private static final String NX_LOG_TIME_DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";
    private static final String NX_LOG_TIME_RFC3339_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    /**
     * The Z is a literal character, so both formatters work in UTC, whatever the device's time zone.
     */
    private static SimpleDateFormat dateRFC3339Format = new SimpleDateFormat(NX_LOG_TIME_RFC3339_PATTERN, Locale.getDefault());
    private static SimpleDateFormat dateDefaultFormat = new SimpleDateFormat(NX_LOG_TIME_DEFAULT_PATTERN);

    static {
        dateRFC3339Format.setTimeZone(TimeZone.getTimeZone("UTC"));
        dateDefaultFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public static Gson gson = new Gson();

    public synchronized static String convertMapToString(Map<String, Object> log) {
        return gson.toJson(log);
    }

    public static StringBuilder completeLog(StringBuilder jsonBuilder, int headerStartPosition, long time, int syncType) {
        // Both placeholders must occur at or after headerStartPosition; otherwise indexOf returns
        // -1 and replace throws. The 24-character date placeholder is swapped for an RFC 3339 time
        // of the same length.
        int dateStartIndex = jsonBuilder.indexOf("YYYY-MM-DDTHH:MM:SS.SSSZ", headerStartPosition);
        int dateEndIndex = dateStartIndex + "YYYY-MM-DDTHH:MM:SS.SSSZ".length();
        String strDate = NxUtils.convertToStringCreateTime(time);
        jsonBuilder.replace(dateStartIndex, dateEndIndex, strDate);

        int syncStartIndex = jsonBuilder.indexOf("XXXXX", headerStartPosition);
        int syncEndIndex = syncStartIndex + "XXXXX".length();
        // The sync placeholder is searched after the date swap, and equal lengths keep later
        // offsets valid. Only syncType 1 writes true; 0 or any other value writes false.
        jsonBuilder.replace(syncStartIndex, syncEndIndex, syncType == 1 ? "true" : "false");

        return jsonBuilder;
    }

    public static String convertToStringCreateTime(long currentTime) {
        return dateRFC3339Format.format(currentTime);
    }

    public static Map<String, Object> fromJson(String s) {

        // Gson reads into a raw Map, so nested objects come back as maps and every number comes
        // back as Double.
        return gson.fromJson(s, Map.class);
    }

    /**
     * Expects a space between date and time, not T, and reads the server's time as UTC.
     */
    public static long convertToLongSyncTime(String syncTime) {
        Date date = null;
        try {
            date = dateDefaultFormat.parse(syncTime);
        } catch (ParseException e) {
            NxLogcat.e(e.getMessage());
        }
        return date.getTime();
    }

    public static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                NxLogcat.e(e.getMessage());
            }
        }
    }

    /**
     * A host given with its scheme loses it; only the first matching scheme is handled, and every
     * occurrence of it goes. A null domain throws.
     */
    public static String stripScheme(String domain) {
        if (domain.contains("http://")) {
            return domain.replace("http://", "");
        } else if (domain.contains("https://")) {
            return domain.replace("https://", "");
        }
        return domain;
    }

    public static String generateUUID() {
        String uuid = UUID.randomUUID().toString();
        // A random UUID in the 36-character 8-4-4-4-12 form, upper-cased.
        return uuid.toUpperCase();
    }

    public static String loadMachineId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId.toUpperCase();
    }

    public static String loadLocalIpV4Address() {
        try {
            // Walks interfaces and their addresses in enumeration order and returns the first
            // non-loopback IPv4 one; returns null when none qualifies or when listing interfaces
            // fails.
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        // IPv6 text forms always contain a colon, so a colon-free host address is
                        // taken as IPv4.
                        boolean isIPv4 = sAddr.indexOf(':') < 0;
                        if (isIPv4) {
                            return sAddr;
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            NxLogcat.e(ex.getMessage());
        }

        return null;
    }
}
