/*
 * Fetches a list page by page: each page is asked for with its offset and the limit, and a page
 * shorter than the limit, or a finished result, is the last.
 */
package com.privonor.android.mobile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.BiFunction;

final class PagedFetcher {
    private PagedFetcher() {
    }

    /** What one page gave: its items and whether paging goes on. */
    static final class FetchResult<T> {
        private final List<T> items;
        private final boolean finished;

        private FetchResult(List<T> items, boolean finished) {
            this.items = items;
            this.finished = finished;
        }

        static <T> FetchResult<T> forContinue(List<T> items) {
            return new FetchResult<>(items, false);
        }

        static <T> FetchResult<T> forFinished() {
            return new FetchResult<>(Collections.emptyList(), true);
        }
    }

    /**
     * All the items of the pages, in order; empty when the limit is 0 or less, so that nothing is
     * fetched.
     */
    static <T> CompletableFuture<Optional<List<T>>> fetch(
            int limit,
            ExecutorService executor,
            BiFunction<Integer, Integer, CompletableFuture<FetchResult<T>>> fetchPage)
    {
        if (limit <= 0) return FutureUtils.completed(Optional.empty());
        return fetchFrom(0, limit, new ArrayList<>(), executor, fetchPage).thenApply(Optional::of);
    }

    private static <T> CompletableFuture<List<T>> fetchFrom(
            int offset,
            int limit,
            List<T> collected,
            ExecutorService executor,
            BiFunction<Integer, Integer, CompletableFuture<FetchResult<T>>> fetchPage)
    {
        return fetchPage.apply(offset, limit).thenComposeAsync(page -> {
            collected.addAll(page.items);
            if (page.finished || page.items.size() < limit) return FutureUtils.completed(collected);
            return fetchFrom(offset + limit, limit, collected, executor, fetchPage);
        }, executor);
    }
}
