/*
 * Coalesces order-status lookups per order id and keeps each settled result for a short time.
 * query registers a deferred future under the id while holding entriesLock, then runs the producer
 * outside the lock and settles that future from the producer's result on the given executor.
 * Successful results stay cached until the TTL passes, errors remove the entry right away through
 * evictWithError, and clear fails every entry it drops.
 */
package com.privonor.android.mobile;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;

/**
 * Cache of order status query results.
 *
 * <p>Concurrent queries for the same order id are coalesced onto a single in-flight request.
 * Entries are evicted as soon as the request fails, and settled entries expire once they are
 * older than {@link #TTL_MILLIS}.
 */
final class PrivonorOrderStatusCache {
    /**
     * Age, in elapsedRealtime milliseconds, after which a settled entry is dropped; pending
     * entries never expire.
     */
    private static final long TTL_MILLIS = 500;

    private final Object entriesLock = new Object();
    /** Must be accessed with {@link #entriesLock} synchronized. */
    private final Map<Long, CacheEntry> entries = new HashMap<>();

    /**
     * Returns a cached or freshly computed order-status lookup for {@code orderId}.
     * <p>
     * Only the first caller for a given order id runs {@code producer}; concurrent callers
     * get the same future.
     */
    CompletableFuture<Either<Error, Maybe<StoreApi.OrderStatus>>> query(
        long orderId,
        Supplier<CompletableFuture<Either<Error, Maybe<StoreApi.OrderStatus>>>> producer,
        ExecutorService executor
    ) {
        final CompletableFuture<Either<Error, Maybe<StoreApi.OrderStatus>>> future;
        final CacheEntry entryToFetch;

        synchronized (entriesLock) {
            final var now = SystemClock.elapsedRealtime();
            // Expiry is swept on every query rather than by a timer; e.g. a settled entry created
            // at 1000 is kept at now=1499 and removed at now=1500.
            entries.values().removeIf(entry -> entry.isExpired(now));

            final var existing = entries.get(orderId);
            if (existing != null) {
                future = existing.future;
                entryToFetch = null;
            } else {
                // The caller that inserts the entry is the one that fetches; later callers in the
                // same window find it at the lookup above and share its future.
                entryToFetch = new CacheEntry(FutureUtils.deferred(), now);
                entries.put(orderId, entryToFetch);
                future = entryToFetch.future;
            }
        }

        if (Logger.isAllowed(LogLevel.DEBUG)) Logger.debug(
            "[OrderStatusCache] query (order_id=%d fetching=%b)", orderId, entryToFetch != null
        );

        if (entryToFetch == null) return future;

        // The producer runs outside entriesLock, so a slow producer doesn't block other order ids;
        // a Left result and an exceptional completion both evict the entry, while a Right result
        // settles it and leaves it cached.
        FutureUtils.ifCompleted(
            producer.get(),
            ok -> ok.voidFold(
                err -> evictWithError(orderId, entryToFetch, err),
                status -> FutureUtils.completeAsRight(entryToFetch.future, status)
            ),
            err -> evictWithError(
                orderId, entryToFetch, Error.of(err, "Order status query failed unexpectedly (order_id=%d)", orderId)
            ),
            executor
        );

        return future;
    }

    /** Evicts everything. */
    void clear() {
        List<CacheEntry> pending;
        synchronized (entriesLock) {
            if (Logger.isAllowed(LogLevel.DEBUG)) Logger.debug(
                "[OrderStatusCache] clear (num_entries=%d)", entries.size()
            );

            // The entries are copied before clearing so that their futures are completed outside
            // the lock.
            pending = new ArrayList<>(entries.values());
            entries.clear();
        }

        // Fail the dropped entries so that their waiters don't get stuck
        for (var entry : pending) {
            FutureUtils.completeAsLeft(entry.future, Error.of("Order status cache was cleared before the query completed"));
        }
    }

    /**
     * Removes the entry only if it is still the one mapped to orderId, so a late failure of an
     * older request doesn't drop an entry inserted after a clear or an expiry; the failed future
     * is completed with err either way.
     */
    private void evictWithError(long orderId, CacheEntry entry, Error err) {
        synchronized (entriesLock) {
            if (entries.get(orderId) == entry) {
                entries.remove(orderId);
            }
        }
        FutureUtils.completeAsLeft(entry.future, err);
    }

    private static final class CacheEntry {
        public final CompletableFuture<Either<Error, Maybe<StoreApi.OrderStatus>>> future;
        public final long createdAtMillis;

        public CacheEntry(CompletableFuture<Either<Error, Maybe<StoreApi.OrderStatus>>> future, long createdAtMillis) {
            this.future = future;
            this.createdAtMillis = createdAtMillis;
        }

        /**
         * True only when the future is settled and at least TTL_MILLIS old, so in-flight entries
         * stay and their waiters keep sharing one request.
         */
        private boolean isExpired(long now) {
            return future.isDone()
                && (now - createdAtMillis) >= TTL_MILLIS;
        }
    }
}
