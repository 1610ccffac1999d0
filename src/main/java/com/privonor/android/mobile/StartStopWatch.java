/*
 * Measures the time from its creation to stop.
 */
package com.privonor.android.mobile;

import android.os.SystemClock;

import java.util.function.Consumer;

final class StartStopWatch {
    private final long startMillis = SystemClock.elapsedRealtime();

    /** Hands {@code message} with the elapsed milliseconds to {@code log}. */
    void stop(String message, Consumer<String> log) {
        log.accept(StringUtils.format("%s (took %d ms)", message, SystemClock.elapsedRealtime() - startMillis));
    }
}
