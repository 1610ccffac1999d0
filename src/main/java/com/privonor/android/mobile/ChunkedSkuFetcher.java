/*
 * Fetches SKUs in chunks of `limit`, with at most `numConcurrentRequests` chunks in flight, each
 * chunk retried by the policy. A SKU its chunk did not return is Right(none); every SKU of a chunk
 * that failed is Left.
 */
package com.privonor.android.mobile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

final class ChunkedSkuFetcher<D> implements SkuFetcher<D> {
    /** Fetches the data of one chunk of SKUs. */
    interface PerChunkFetch<D> {
        /**
         * The returned Either stands for the whole chunk: a Left fails every SKU in it.
         */
        CompletableFuture<Either<Error, Page<D>>> fetch(List<String> skus);
    }

    /**
     * The items one chunk returned. hasMore only triggers a warning; no further page is fetched.
     */
    static final class Page<D> {
        final List<D> items;
        final boolean hasMore;

        Page(List<D> items, boolean hasMore) {
            this.items = items;
            this.hasMore = hasMore;
        }
    }

    private final PerChunkFetch<D> perChunkFetch;
    /**
     * Maps an item to its SKU, so returned items can be matched to the SKUs that were requested.
     */
    private final Function<D, String> key;
    private final int limit;
    private final int numConcurrentRequests;
    private final AsyncRetryScheduler.RetryPolicy retryPolicy;
    private final ExecutorService executor;

    ChunkedSkuFetcher(
            PerChunkFetch<D> perChunkFetch,
            Function<D, String> key,
            int limit,
            int numConcurrentRequests,
            AsyncRetryScheduler.RetryPolicy retryPolicy,
            ExecutorService executor)
    {
        this.perChunkFetch = perChunkFetch;
        this.key = key;
        this.limit = limit;
        this.numConcurrentRequests = numConcurrentRequests;
        this.retryPolicy = retryPolicy;
        this.executor = executor;
    }

    @Override
    public CompletableFuture<Map<String, Either<Error, Maybe<D>>>> fetch(Set<String> skus) {
        // Copies the set into a list so it can be sliced by index. For example, seven SKUs with
        // limit 3 give the chunks [0,3), [3,6) and [6,7). limit must be positive; at 0 the loop
        // never advances.
        final List<String> all = new ArrayList<>(skus);
        final List<List<String>> chunks = new ArrayList<>();
        for (int i = 0; i < all.size(); i += limit) {
            chunks.add(all.subList(i, Math.min(i + limit, all.size())));
        }
        // A concurrent map, because lanes write their outcomes from different executor threads at
        // the same time.
        final Map<String, Either<Error, Maybe<D>>> outcomes = new ConcurrentHashMap<>();
        // The shared counter hands each chunk index to exactly one lane.
        final AtomicInteger nextChunk = new AtomicInteger();
        // Each lane fetches one chunk at a time and then takes the next one left.
        final List<CompletableFuture<Void>> lanes = new ArrayList<>();
        // Starts min(numConcurrentRequests, chunks) lanes; for example, five chunks and a limit of
        // 2 give two lanes. An empty set starts no lanes, so allOf completes at once with an empty
        // map.
        for (int i = 0; i < Math.min(numConcurrentRequests, chunks.size()); i++) {
            lanes.add(runLane(chunks, nextChunk, outcomes));
        }
        // The map is handed back only after every lane has run out of chunks.
        return CompletableFuture.allOf(lanes.toArray(new CompletableFuture<?>[0])).thenApply(unused -> outcomes);
    }

    private CompletableFuture<Void> runLane(
            List<List<String>> chunks, AtomicInteger nextChunk, Map<String, Either<Error, Maybe<D>>> outcomes)
    {
        // getAndIncrement claims the next index atomically. Once the index is past the end, the
        // lane is finished.
        final int index = nextChunk.getAndIncrement();
        if (index >= chunks.size()) return FutureUtils.completed(null);
        final List<String> chunk = chunks.get(index);
        // Only the final result after all retry attempts reaches the step below.
        return FutureUtils.runWithRetry(() -> perChunkFetch.fetch(chunk), retryPolicy, executor)
                .thenComposeAsync(result -> {
                    // On a Left, every SKU of the chunk gets the same error.
                    result.voidFold(
                            error -> chunk.forEach(sku -> outcomes.put(sku, Either.left(error))),
                            page -> {
                                if (page.hasMore) {
                                    Logger.warn("[SkuFetch] A chunk's page has more items than it returned (chunk_size=%d)", chunk.size());
                                }
                                // Marks every SKU of the chunk as none first, then overwrites the
                                // ones that came back. Items whose key isn't in this chunk are
                                // ignored.
                                chunk.forEach(sku -> outcomes.put(sku, Either.right(Maybe.none())));
                                page.items.stream()
                                        .filter(item -> chunk.contains(key.apply(item)))
                                        .forEach(item -> outcomes.put(key.apply(item), Either.right(Maybe.of(item))));
                            });
                    // The lane goes on to the next chunk by composing another runLane, so its
                    // future completes only after its last chunk.
                    return runLane(chunks, nextChunk, outcomes);
                }, executor);
    }
}
