/*
 * Helpers over CompletableFuture, most of them for futures of an Either. Every mapping runs on the
 * executor it is given.
 */
package com.privonor.android.mobile;

import androidx.annotation.Nullable;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

final class FutureUtils {
    private FutureUtils() {
    }

    /**
     * An uncompleted future, meant to be finished later with completeAsLeft or completeAsRight.
     */
    static <T> CompletableFuture<T> deferred() {
        return new CompletableFuture<>();
    }

    static <T> CompletableFuture<T> completed(T value) {
        return CompletableFuture.completedFuture(value);
    }

    static <L, R> CompletableFuture<Either<L, R>> completedAsLeft(L value) {
        return completed(Either.left(value));
    }

    static <L, R> CompletableFuture<Either<L, R>> completedAsRight(R value) {
        return completed(Either.right(value));
    }

    /**
     * Returns false and ignores the value if the future is already complete.
     */
    static <L, R> boolean completeAsLeft(CompletableFuture<Either<L, R>> future, L value) {
        return future.complete(Either.left(value));
    }

    static <L, R> boolean completeAsRight(CompletableFuture<Either<L, R>> future, R value) {
        return future.complete(Either.right(value));
    }

    static <T> CompletableFuture<T> async(Supplier<T> supplier, Executor executor) {
        return CompletableFuture.supplyAsync(supplier, executor);
    }

    static <A, B> CompletableFuture<B> map(CompletableFuture<A> future, Function<? super A, ? extends B> f, Executor executor) {
        // The async variant makes f run on the executor rather than on the thread that completed
        // the future.
        return future.thenApplyAsync(f, executor);
    }

    static <L, R, T> CompletableFuture<Either<L, T>> mapRight(
            CompletableFuture<Either<L, R>> future, Function<? super R, ? extends T> f, Executor executor) {
        return map(future, either -> either.mapRight(f), executor);
    }

    static <L, R, T> CompletableFuture<Either<T, R>> mapLeft(
            CompletableFuture<Either<L, R>> future, Function<? super L, ? extends T> f, Executor executor) {
        // A Right passes through unchanged; only a Left is transformed.
        return map(future, either -> either.fold(left -> Either.left(f.apply(left)), Either::right), executor);
    }

    static <L, R, L2, R2> CompletableFuture<Either<L2, R2>> mapBoth(
            CompletableFuture<Either<L, R>> future,
            Function<? super L, ? extends L2> onLeft,
            Function<? super R, ? extends R2> onRight,
            Executor executor) {
        return map(future, either -> either.fold(
                left -> Either.<L2, R2>left(onLeft.apply(left)),
                right -> Either.<L2, R2>right(onRight.apply(right))), executor);
    }

    static <L, R, T> CompletableFuture<Either<L, T>> flatMapRight(
            CompletableFuture<Either<L, R>> future,
            Function<? super R, ? extends CompletableFuture<Either<L, T>>> f,
            Executor executor) {
        // A Left short-circuits into an already completed future and f is not called.
        return future.thenComposeAsync(either -> either.fold(FutureUtils::completedAsLeft, f), executor);
    }

    /** Runs {@code onOk} on the executor when the future completes normally. */
    static <T> void ifCompleted(CompletableFuture<T> future, Consumer<? super T> onOk, Executor executor) {
        // If the future completes exceptionally, onOk doesn't run and nothing is reported.
        future.thenAcceptAsync(onOk, executor);
    }

    /** Runs {@code onOk} or, when it completes exceptionally, {@code onException} on the executor. */
    static <T> void ifCompleted(
            CompletableFuture<T> future, Consumer<? super T> onOk, Consumer<Throwable> onException, Executor executor) {
        future.whenCompleteAsync((value, e) -> {
            if (e != null) {
                onException.accept(e);
            } else {
                onOk.accept(value);
            }
        }, executor);
    }

    /** The values of all the futures, in their order, once all are complete. */
    static <T> CompletableFuture<List<T>> all(List<CompletableFuture<T>> futures, Executor executor) {
        // join() doesn't block here because allOf has already completed. If any future fails, the
        // returned future completes exceptionally. Values keep the order of the input list.
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture<?>[0]))
                .thenApplyAsync(unused -> futures.stream().map(CompletableFuture::join).collect(Collectors.toList()), executor);
    }

    /**
     * Calls {@code call} and, while it ends in a Left and the policy allows another attempt, calls it
     * again after the policy's delay. Without a policy it is called once.
     */
    static <L, R> CompletableFuture<Either<L, R>> runWithRetry(
            Supplier<CompletableFuture<Either<L, R>>> call,
            @Nullable AsyncRetryScheduler.RetryPolicy retryPolicy,
            Executor executor) {
        // The attempt count starts at 1, so maxAttempts 3 means the first call plus at most two
        // retries.
        return runWithRetry(call, retryPolicy, executor, 1);
    }

    private static <L, R> CompletableFuture<Either<L, R>> runWithRetry(
            Supplier<CompletableFuture<Either<L, R>>> call,
            @Nullable AsyncRetryScheduler.RetryPolicy retryPolicy,
            Executor executor,
            int attempt) {
        // Only a Left is retried. A future that completes exceptionally, or an exception thrown by
        // call.get(), is passed on without a retry.
        return call.get().thenComposeAsync(either -> either.fold(
                left -> {
                    // With maxAttempts 3, attempts 1 and 2 retry and attempt 3 returns its Left. A
                    // maxAttempts of 1 or less never retries.
                    if (retryPolicy == null || attempt >= retryPolicy.maxAttempts) return completed(either);
                    Logger.debug("[Retry] Attempt %d failed, retrying: %s", attempt, left);
                    // delayedExecutor waits out the delay without holding a pool thread.
                    final Executor delayed = CompletableFuture.delayedExecutor(retryPolicy.delayMillis, TimeUnit.MILLISECONDS, executor);
                    // The empty task only marks the end of the delay; the next attempt is then
                    // composed in, and its count is one higher.
                    return CompletableFuture.supplyAsync(() -> null, delayed)
                            .thenComposeAsync(unused -> runWithRetry(call, retryPolicy, executor, attempt + 1), executor);
                },
                right -> completed(either)), executor);
    }
}
