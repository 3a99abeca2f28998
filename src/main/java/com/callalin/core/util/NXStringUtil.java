package com.callalin.core.util;

public class NXStringUtil {
    /**
     * True for null or empty text.
     */
    public static boolean isNull(String text) {
        return text == null || text.isEmpty();
    }
}
