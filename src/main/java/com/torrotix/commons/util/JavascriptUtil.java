package com.torrotix.commons.util;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

@BridgeMethodsAdded
public class JavascriptUtil {

    /**
     * Escape text for inlining in Javascript.
     * @param s   The input text.
     * @return the escaped string
     */
    public static String escapeJs(String s) {
        if (s == null) {
            throw new IllegalArgumentException("The parameter s must be non-null.");
        }

        char[] chars = s.toCharArray();
        StringBuffer result = new StringBuffer(chars.length);
        for (char c : chars) {
            result.append(escapeChar(c));
        }
        return result.toString();
    }

    public static char[] escapeChar(char c) {
        if ((c == '\'') || (c == '\"') || (c == '<') || (c == '>')) {
            String hex = Integer.toHexString(c).toUpperCase();

            // pad to 4 characters with leading zeros
            while (hex.length() < 4) {
                hex = "0" + hex;
            }
            
            char[] result = new char[2 + hex.length()];
            result[0] = '\\';
            result[1] = 'u';
            hex.getChars(0, hex.length(), result, 2);
            return result;
        } else if (c == '\b') {
            return new char[] { '\\', 'b' };
        } else if (c == '\f') {
            return new char[] { '\\', 'f' };
        } else if (c == '\n') {
            return new char[] { '\\', 'n' };
        } else if (c == '\r') {
            return new char[] { '\\', 'r' };
        } else if (c == '\t') {
            return new char[] { '\\', 't' };
        } else if (c == '\u000B') { // evil IE alert
            return new char[] { '\\', 'v' };
        } else if (c == '\\') {
            return new char[] { '\\', '\\' };
        } else if ((c >= ' ') && (c < '\u007F')) {
            return new char[] { c };
        } else {
            // use hex escape for some characters
            String hex = Integer.toHexString(c).toUpperCase();

            // pad to 4 characters with leading zeros
            while (hex.length() < 4) {
                hex = "0" + hex;
            }

            char[] result = new char[2 + hex.length()];
            result[0] = '\\';
            result[1] = 'u';
            hex.getChars(0, hex.length(), result, 2);
            return result;
        }
    }
}
