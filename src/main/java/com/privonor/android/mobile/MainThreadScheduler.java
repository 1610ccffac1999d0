/*
 * Runs work on Android's main thread.
 */
package com.privonor.android.mobile;

import android.os.Handler;
import android.os.Looper;

final class MainThreadScheduler {
    private MainThreadScheduler() {
    }

    static void schedule(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
