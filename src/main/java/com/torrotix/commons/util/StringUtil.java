package com.torrotix.commons.util;

/**
 * Null-safe string helpers.
 */
public final class StringUtil {

    /**
     * @return true when the string is null or has no characters
     */
    public static boolean isEmpty(String s) {
        // " " is not empty by this test.
        return s == null || s.length() == 0;
    }

    /**
     * @return the trimmed string, or null when it is null or blank
     */
    public static String trimToNull(String s) {
        String result = null;
        if (s != null) {
            result = s.trim();
            if (result.length() == 0) {
                result = null;
            }
        }
        return result;
    }

    private StringUtil() {
        super();
    }
}
