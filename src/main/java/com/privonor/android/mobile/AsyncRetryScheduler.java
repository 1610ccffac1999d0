/*
 * Holds how failed asynchronous calls are run again; FutureUtils.runWithRetry applies it.
 */
package com.privonor.android.mobile;

final class AsyncRetryScheduler {
    private AsyncRetryScheduler() {
    }

    /** A call that ends in a Left runs up to {@code maxAttempts} times, {@code delayMillis} apart. */
    static final class RetryPolicy {
        final int maxAttempts;
        final long delayMillis;

        RetryPolicy(int maxAttempts, long delayMillis) {
            this.maxAttempts = maxAttempts;
            this.delayMillis = delayMillis;
        }
    }
}
