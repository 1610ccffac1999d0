/*
 * Caches one fetched result per SKU and hands out shared futures. `acquire` holds the lock only to
 * look up entries and plant deferred placeholders for missing or expired SKUs. It then runs one
 * fetch for all placeholders outside the lock and settles each one from the outcome map; failures
 * go through `evictWithError`, so the SKU is fetched again next time. `clear` empties the map and
 * fails the futures it held. Entry ages use `SystemClock.elapsedRealtime`, which keeps counting
 * during sleep and ignores wall-clock changes.
 */
package com.privonor.android.mobile;

import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

/**
 * Cache that maps SKUs to a piece of fetched data.
 *
 * <p>Concurrent acquires for the same SKU share a single future. Entries expire lazily after the
 * TTL. Entries whose fetch fails are evicted, so the next acquire fetches them again instead of
 * receiving a stale error.
 *
 * <p><code>D</code> is the per-SKU result attached to the entry. A <code>Nothing</code> result
 * means "the SKU was looked at and has no such data", so that fact is cached as well and the SKU
 * isn't re-fetched until the entry expires.
 */
final class PrivonorSkuCache<D> {
    /**
     * Guarded by `entriesLock`. An entry is in the map from the moment its fetch is planned, so a
     * concurrent acquire for the same SKU shares that future instead of fetching again.
     */
    private final Map<String, CacheEntry> entries = new HashMap<>();
    private final Object entriesLock = new Object();
    /**
     * Zero disables expiry; see `isExpired`.
     */
    private final long ttlMillis;

    PrivonorSkuCache(@Nullable Long ttlMillis) {
        // A `null`, zero, or negative TTL means entries never expire.
        this.ttlMillis = ttlMillis != null ? ttlMillis : 0;
        if (Logger.isAllowed(LogLevel.DEBUG)) {
            Logger.debug(
                    "[SkuCache] Initialized (ttl=%s)",
                    this.ttlMillis > 0 ? ((float)this.ttlMillis / 1000) + "sec" : "never-expire");
        }
    }

    /**
     * Acquires the entries for the specified SKUs, fetching the missing or expired ones with a
     * single <code>fetcher</code> call. The other SKUs reuse their existing entries. Every entry
     * the fetcher omits is filled with <code>Either.left(Error)</code>; a <code>Left</code> result
     * leaves the entry evicted, so a later acquire re-fetches it.
     *
     * @return a (SKU -> (Either <code>Error</code> / <code>Some D</code> / <code>Nothing</code>))
     * mapping for the requested SKUs. <code>Nothing</code> means the SKU has no such data.
     */
    CompletableFuture<Map<String, Either<Error, Maybe<D>>>> acquire(
            @NonNull Set<String> skus,
            @NonNull SkuFetcher<D> fetcher,
            @NonNull ExecutorService executor)
    {
        // Sized so that 3 SKUs give a capacity of 5, enough to avoid a resize at the default 0.75
        // load factor. Insertion order here fixes how `FutureUtils.all` results are matched back
        // to SKUs.
        final Map<String, CompletableFuture<Either<Error, Maybe<D>>>> futures = new LinkedHashMap<>(
                (int)(skus.size() / 0.75f) + 1);
        final Map<String, CacheEntry> missing = new LinkedHashMap<>();
        synchronized (this.entriesLock) {
            final long nowMillis = SystemClock.elapsedRealtime();
            for (String sku : skus) {
                CacheEntry entry = this.entries.get(sku);
                // An expired entry is replaced rather than removed: anyone already waiting on the
                // old future still gets its result, while new callers get the new placeholder.
                if (entry == null || entry.isExpired(nowMillis, this.ttlMillis)) {
                    entry = new CacheEntry(FutureUtils.deferred(), nowMillis);
                    this.entries.put(sku, entry);
                    missing.put(sku, entry);
                }
                futures.put(sku, entry.future);
            }
        }

        if (Logger.isAllowed(LogLevel.DEBUG)) {
            Logger.debug(
                    "[SkuCache] acquire (requested=%d reused=%d fetching=%d)",
                    skus.size(), skus.size() - missing.size(), missing.size());
        }

        // When every SKU was reused, no fetch runs and the result waits only on the shared
        // futures.
        if (!missing.isEmpty()) {
            // Always settle every fetched SKU so no future is leaked, even if the fetch fails.
            FutureUtils.ifCompleted(
                    fetcher.fetch(missing.keySet()),
                    (outcomes) -> {
                        missing.forEach((sku, entry) -> {
                            // A SKU missing from the fetcher's outcome map is settled as an error,
                            // and so is evicted.
                            final Either<Error, Maybe<D>> outcome = Maybe.ofNullable(outcomes.get(sku))
                                    .orElseGet(() -> Either.left(Error.of(
                                            "Fetcher returned no outcome for the requested SKU (sku=%s)", sku)));
                            outcome.voidFold(
                                    (error) -> evictWithError(sku, entry, error),
                                    (data) -> FutureUtils.completeAsRight(entry.future, data));
                        });
                    },
                    (e) -> {
                        missing.forEach((sku, entry) -> evictWithError(sku, entry, Error.of(
                                e, "SKU fetch failed unexpectedly (sku=%s)", sku)));
                    },
                    executor);
        }

        // SKU order is read from the `LinkedHashMap` keys, which match the value order passed to
        // `FutureUtils.all`, so result i belongs to SKU i.
        final List<String> orderedSkus = new ArrayList<>(futures.keySet());
        return FutureUtils.map(
                FutureUtils.all(new ArrayList<>(futures.values()), executor),
                (results) -> {
                    final Map<String, Either<Error, Maybe<D>>> map = new HashMap<>();
                    for (int i = 0; i < orderedSkus.size(); i++) {
                        map.put(orderedSkus.get(i), results.get(i));
                    }
                    return map;
                },
                executor);
    }

    /**
     * Swaps out the map under the lock and fails the futures afterwards, outside it, because
     * completing a `CompletableFuture` can run dependent callbacks on the completing thread.
     */
    void clear() {
        final List<CacheEntry> inFlight;
        synchronized (this.entriesLock) {
            if (Logger.isAllowed(LogLevel.DEBUG)) {
                Logger.debug("[SkuCache] clear (num_entries=%d)", this.entries.size());
            }
            // Fail the not-yet-completed futures so their owners don't wait forever.
            inFlight = new ArrayList<>(this.entries.values());
            this.entries.clear();
        }
        for (CacheEntry entry : inFlight) {
            FutureUtils.completeAsLeft(entry.future, Error.of(
                    "SKU cache was cleared before the fetch completed"));
        }
    }

    /**
     * Removes the entry only while it is still the one mapped to the SKU and still pending, so an
     * entry that `clear` or a newer acquire already replaced is left alone. The future is
     * completed as Left in every case.
     */
    private void evictWithError(
            @NonNull String sku,
            @NonNull CacheEntry entry,
            @NonNull Error error)
    {
        synchronized (entriesLock) {
            // Only evict if the current entry is still the one that failed.
            if (entries.get(sku) == entry && !entry.future.isDone()) {
                entries.remove(sku);
            }
        }
        FutureUtils.completeAsLeft(entry.future, error);
    }

    private final class CacheEntry {
        public final CompletableFuture<Either<Error, Maybe<D>>> future;
        public final long createdAtMillis;

        public CacheEntry(
                @NonNull CompletableFuture<Either<Error, Maybe<D>>> future,
                long createdAtMillis)
        {
            this.future = future;
            this.createdAtMillis = createdAtMillis;
        }

        /**
         * A TTL of 0 or less never expires. Otherwise an entry created at 1000 ms with a 60000 ms
         * TTL counts as expired from 61000 ms on, inclusive.
         */
        private boolean isExpired(long nowMillis, long ttlMillis) {
            return ttlMillis > 0 && nowMillis - this.createdAtMillis >= ttlMillis;
        }
    }
}
