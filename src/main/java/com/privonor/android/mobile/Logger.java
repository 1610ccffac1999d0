/*
 * The library's log over android.util.Log, under one tag. A message with arguments is a format
 * string; one without is logged as it is.
 */
package com.privonor.android.mobile;

import android.util.Log;

final class Logger {
    private static final String TAG = "Privonor";

    private Logger() {
    }

    static boolean isAllowed(LogLevel level) {
        return Log.isLoggable(TAG, level.priority);
    }

    static void verbose(String format, Object... args) {
        log(LogLevel.VERBOSE, format, args);
    }

    static void debug(String format, Object... args) {
        log(LogLevel.DEBUG, format, args);
    }

    static void warn(String format, Object... args) {
        log(LogLevel.WARN, format, args);
    }

    static void error(String format, Object... args) {
        log(LogLevel.ERROR, format, args);
    }

    /** Logs the object's text as an error. */
    static void errorD(Object error) {
        log(LogLevel.ERROR, String.valueOf(error));
    }

    private static void log(LogLevel level, String format, Object... args) {
        if (isAllowed(level)) {
            Log.println(level.priority, TAG, args.length > 0 ? StringUtils.format(format, args) : format);
        }
    }
}
