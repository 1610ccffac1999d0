/*
 * The executor that the library's asynchronous work runs on.
 */
package com.privonor.android.mobile;

import java.util.concurrent.ExecutorService;

final class ThreadPool {
    private final ExecutorService executorService;

    ThreadPool(ExecutorService executorService) {
        this.executorService = executorService;
    }

    ExecutorService getExecutorService() {
        return executorService;
    }
}
