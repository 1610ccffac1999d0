/*
 * Log levels, with the android.util.Log priority of each.
 */
package com.privonor.android.mobile;

import android.util.Log;

enum LogLevel {
    VERBOSE(Log.VERBOSE),
    DEBUG(Log.DEBUG),
    WARN(Log.WARN),
    ERROR(Log.ERROR);

    final int priority;

    LogLevel(int priority) {
        this.priority = priority;
    }
}
