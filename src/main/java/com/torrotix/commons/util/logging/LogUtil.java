/*
 * Wrappers over a Log4j logger; logTrace checks the trace level first, so a disabled logger writes
 * nothing.
 */
package com.torrotix.commons.util.logging;

import org.apache.log4j.Logger;

/**
 * Log4j helpers.
 */
public final class LogUtil {

    public static boolean isTraceEnabled(Logger log) {
        return log.isTraceEnabled();
    }

    public static void logTrace(Logger log, String message) {
        if (log.isTraceEnabled()) {
            log.trace(message);
        }
    }

    private LogUtil() {
        super();
    }
}
