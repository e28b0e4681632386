package com.torrotix.commons.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class JavascriptUtilTest {

    @Test
    public void escapeJs() {
        assertEquals("plain text 123", JavascriptUtil.escapeJs("plain text 123"));
        assertEquals("\\u0027\\u0022\\u003C/script\\u003E\\\\",
                JavascriptUtil.escapeJs("'\"</script>\\"));
        assertEquals("\\b\\f\\n\\r\\t\\v", JavascriptUtil.escapeJs("\b\f\n\r\t\u000B"));
        assertEquals("~\\u007F\\u0001\\u00E9\\u20AC\\uD83D\\uDE00",
                JavascriptUtil.escapeJs("~\u007f\u0001\u00e9\u20ac\ud83d\ude00"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void escapeJsRejectsNull() {
        JavascriptUtil.escapeJs(null);
    }
}
