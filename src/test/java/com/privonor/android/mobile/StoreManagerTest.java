// Store jobs 1-6 through PrivonorStoreManager and the stand-in, then the cache, chunking and error rules they rest on.
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import org.json.JSONObject;
import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class StoreManagerTest extends StandInTest {
    /**
     * A new manager per test, so no cache is shared between tests; the 60_000 matches the lifetime
     * the SKU lookup test waits out with SystemClock.sleep(60_000).
     */
    private PrivonorStoreManager store() {
        return new PrivonorStoreManager(projectId, analytics, 60_000L);
    }

    /**
     * Always asks in German for Germany with both sizes at 2: chunks of two SKUs, at most two at a
     * time, as in the chunked fetcher test.
     */
    private CompletableFuture<Map<String, Either<Error, Maybe<FetchedVirtualItem>>>> lookup(
            PrivonorStoreManager store, Set<String> skus, AsyncRetryScheduler.RetryPolicy retry, Consumer<StartStopWatch> timed) {
        return store.queryVirtualItemsBySkusAsync(skus, "de", "DE", false, false, 2, 2, retry, executor, timed);
    }

    private static List<String> skus(StoreApi.VirtualItems items) {
        return items.getItems().stream().map(StoreApi.VirtualItem::getSku).collect(Collectors.toList());
    }

    /**
     * Fails the test on a Left; an order the server doesn't know comes back as a Right of none and
     * reads as "none".
     */
    private static String status(Either<Error, Maybe<StoreApi.OrderStatus>> answer) {
        return right(answer).map(StoreApi.OrderStatus::getStatus).orElse("none");
    }

    private static void assertHas(Object value, String part) {
        assertTrue(value + " lacks " + part, value.toString().contains(part));
    }

    @Test
    public void catalogAndSellableListsPageFilterAndLocalizeWithoutToken() throws Exception {
        final PrivonorStoreManager store = store();
        StoreApi.VirtualItems page = right(get(store.queryVirtualItemsAsync(2, 1, null, "de", null, "DE", null, false, executor)));
        assertEquals(List.of("potion", "shield"), skus(page));
        assertTrue(page.hasMore());
        assertEquals(new Locale("de", "DE"), page.getGeoLocale().orElse(null));
        assertEquals("Trank", page.getItems().get(0).getJson().optString("name"));
        page = right(get(store.queryVirtualItemsAsync(
                10, 0, List.of("sword", "shield", "trophy"), null, List.of("armor"), null, true, false, executor)));
        assertEquals(List.of("shield", "trophy"), skus(page));
        assertFalse(page.hasMore() || page.getGeoLocale().isSome());
        page = right(get(store.querySellableItemsAsync(
                10, 0, List.of("shield", "trophy", "gift_key"), null, null, "US", null, false, executor)));
        assertEquals(List.of("shield", "gift_key"), skus(page));
        assertEquals(new Locale("en", "US"), page.getGeoLocale().orElse(null));
    }

    @Test
    public void skuLookupChunksDropsUnsupportedAndCachesForTheTtl() throws Exception {
        final PrivonorStoreManager store = store();
        final Set<String> skus = new LinkedHashSet<>(List.of("sword", "gift_key", "shield", "trophy", "gold", "nope", "starter_pack"));
        final CompletableFuture<StartStopWatch> timed = new CompletableFuture<>();
        // timed::complete lets the test check that the StartStopWatch was handed over.
        final Map<String, Either<Error, Maybe<FetchedVirtualItem>>> found = get(lookup(store, skus, retryPolicy, timed::complete));
        assertNotNull(get(timed));
        // Every asked SKU gets an entry, even unknown "nope", which is a Right of none rather than
        // a Left.
        assertEquals(skus, found.keySet());
        for (String sku : skus) {
            final Maybe<FetchedVirtualItem> item = right(found.get(sku));
            // gift_key is a game_key (unsupported), trophy is not sellable, nope is unknown
            assertEquals(sku, Set.of("gift_key", "trophy", "nope").contains(sku), !item.isSome());
            item.ifSome(it -> {
                assertEquals(sku, it.getVirtualItem().getSku());
                assertEquals(new Locale("de", "DE"), it.getLocale());
            });
        }
        // Seven SKUs in chunks of two make ceil(7 / 2) = 4 requests.
        assertEquals(4, server.requestCount("items/sellable_items"));
        // The same SKUs within the lifetime give the same answer without a new request.
        assertEquals(found.toString(), get(lookup(store, skus, retryPolicy, null)).toString());
        assertEquals(4, server.requestCount("items/sellable_items"));
        // Under Robolectric this moves the simulated clock 60 s ahead without a real wait; the
        // cached entries then count as expired, and sword alone is fetched again as one more
        // request.
        SystemClock.sleep(60_000);
        assertTrue(right(get(lookup(store, Set.of("sword"), retryPolicy, null)).get("sword")).isSome());
        assertEquals(5, server.requestCount("items/sellable_items"));
    }

    @Test
    public void createOrderNeedsTokenAndGivesTheStandInsOrder() throws Exception {
        final PrivonorStoreManager store = store();
        assertHas(left(get(store.createOrderBySkuAsync("sword", null, 0, "USD", executor))), "sku=sword");
        assertEquals(0, server.requestCount("payment/item/sword"));
        store.updateAuthToken(token);
        final StoreApi.CreateOrderResult free = right(get(store.createOrderBySkuAsync(
                "sword", new StoreApi.PaymentOptions(true), 0, "USD", executor)));
        final StoreApi.CreateOrderResult priced = right(get(store.createOrderBySkuAsync("shield", null, 199, "USD", executor)));
        assertEquals(1, free.getOrderId());
        assertEquals(2, priced.getOrderId());
        assertFalse(free.getToken().isEmpty() || free.getToken().equals(priced.getToken()));
        // shield is priced, so its order stays new and belongs to the token's sub.
        assertEquals(USER + " shield new", server.order(2).user + " " + server.order(2).sku + " " + server.order(2).status);
    }

    @Test
    public void orderStatusIsTheStandInsCoalescedBrieflyCachedAndUnknownIsNone() throws Exception {
        final PrivonorStoreManager store = store();
        // The Left comes before any request, as no token is set yet.
        assertHas(left(get(store.queryOrderStatusAsync(1, executor))), "without an auth token");
        store.updateAuthToken(token);
        get(store.createOrderBySkuAsync("sword", null, 0, "USD", executor));
        get(store.createOrderBySkuAsync("shield", null, 199, "USD", executor));
        // the tokenless Left for order 1 was not kept
        assertEquals("done", status(get(store.queryOrderStatusAsync(1, executor))));
        // Two queries for the same order before either answers share one request, as the count of
        // 1 shows.
        final var first = store.queryOrderStatusAsync(2, executor);
        final var second = store.queryOrderStatusAsync(2, executor);
        assertEquals("new", status(get(first)));
        assertEquals("new", status(get(second)));
        assertEquals(1, server.requestCount("order/2"));
        assertEquals("none", status(get(store.queryOrderStatusAsync(99, executor))));
        pay(2, 7);
        // The order is paid now, but the status read just before is still within its 500 ms, so
        // the cache gives "new".
        assertEquals("new", status(get(store.queryOrderStatusAsync(2, executor))));
        // After 500 ms the entry is stale and the paid status is fetched.
        SystemClock.sleep(500);
        assertEquals("done", status(get(store.queryOrderStatusAsync(2, executor))));
    }

    @Test
    public void shutdownFailsLookupsAndStatusQueriesStillWaiting() throws Exception {
        // Backlog 50 and never accepted: the OS queues the connections but no answer ever comes,
        // so requests hang until shutdown.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            // Set before the manager is built; the base class clears the property after the test.
            System.setProperty("privonor.server", "http://127.0.0.1:" + silent.getLocalPort());
            final PrivonorStoreManager store = store();
            store.updateAuthToken(token);
            final var found = lookup(store, Set.of("sword", "shield", "gold"), new AsyncRetryScheduler.RetryPolicy(9, 10), null);
            final var status = store.queryOrderStatusAsync(1, executor);
            // shutdown completes every waiting future with a Left mentioning "cleared" instead of
            // leaving it hanging.
            store.shutdown();
            assertEquals(Set.of("sword", "shield", "gold"), get(found).keySet());
            get(found).values().forEach(it -> assertHas(left(it), "cleared"));
            assertHas(left(get(status)), "cleared");
        }
    }

    @Test
    public void skuCacheExpiresAtTheTtlRefetchesFailuresAndClearFailsPending() throws Exception {
        // Entries live 1000 ms.
        final PrivonorSkuCache<String> cache = new PrivonorSkuCache<>(1000L);
        final List<Set<String>> calls = new ArrayList<>();
        // Records each SKU set asked for, so the test can tell which SKUs the cache fetched again.
        final SkuFetcher<String> fetcher = skus -> {
            calls.add(Set.copyOf(skus));
            // c is left out of the answer
            return CompletableFuture.completedFuture(Map.of("a", Either.right(Maybe.of("A")), "b", Either.left(Error.of("down"))));
        };
        final Map<String, Either<Error, Maybe<String>>> first = get(cache.acquire(Set.of("a", "b", "c"), fetcher, executor));
        assertEquals("A", right(first.get("a")).orElse(null));
        assertHas(left(first.get("b")), "down");
        // A SKU the fetcher leaves out gets a Left of its own instead of going missing.
        assertHas(left(first.get("c")), "no outcome");
        // At 999 ms a is still fresh; b and c failed and were not kept, so the next acquire asks
        // only for those two.
        SystemClock.sleep(999);
        get(cache.acquire(Set.of("a", "b", "c"), fetcher, executor));
        assertEquals(Set.of("b", "c"), calls.get(1));
        // At exactly 1000 ms a has expired, so the lifetime bound is inclusive.
        SystemClock.sleep(1);
        get(cache.acquire(Set.of("a"), fetcher, executor));
        assertEquals(Set.of("a"), calls.get(2));
        // A failed future becomes a Left for d carrying the exception's message.
        final SkuFetcher<String> broken = skus -> CompletableFuture.failedFuture(new IllegalStateException("boom"));
        assertHas(left(get(cache.acquire(Set.of("d"), broken, executor)).get("d")), "boom");
        // d's failure was not kept, so a new fetch starts for d, and this one never completes.
        final var pending = cache.acquire(Set.of("d"), skus -> new CompletableFuture<>(), executor);
        // shared joins the fetch in flight for d, so fetcher is not called and the count stays 3.
        final var shared = cache.acquire(Set.of("d"), fetcher, executor);
        assertEquals(3, calls.size());
        // clear fails both waiting futures and also drops cached entries: a, fetched at 1000 ms
        // with no time passed since, is asked for again.
        cache.clear();
        assertHas(left(get(pending).get("d")), "cleared");
        assertHas(left(get(shared).get("d")), "cleared");
        get(cache.acquire(Set.of("a"), fetcher, executor));
        assertEquals(Set.of("a"), calls.get(3));
    }

    @Test
    public void orderStatusCacheCoalescesKeeps500msAndEvictsErrors() throws Exception {
        final PrivonorOrderStatusCache cache = new PrivonorOrderStatusCache();
        final AtomicInteger calls = new AtomicInteger();
        final AtomicReference<CompletableFuture<Either<Error, Maybe<StoreApi.OrderStatus>>>> next =
                new AtomicReference<>(new CompletableFuture<>());
        final Supplier<CompletableFuture<Either<Error, Maybe<StoreApi.OrderStatus>>>> producer = () -> {
            calls.incrementAndGet();
            return next.get();
        };
        // first is left pending; after 1000 ms second still joins it, so a query in flight is
        // shared whatever its age.
        final var first = cache.query(1, producer, executor);
        SystemClock.sleep(1000);
        final var second = cache.query(1, producer, executor);
        next.get().complete(Either.right(Maybe.of(new StoreApi.OrderStatus(new JSONObject().put("status", "new")))));
        assertEquals("new", status(get(first)));
        assertEquals("new", status(get(second)));
        assertEquals(1, calls.get());
        next.set(CompletableFuture.completedFuture(Either.right(Maybe.none())));
        // The first answer arrived at 1000 ms, but its query started at 0, so it is already past
        // 500 ms and this query calls the producer again; the age counts from the query, not the
        // answer.
        cache.query(1, producer, executor);
        SystemClock.sleep(499);
        // 499 ms after the second call the none answer is reused.
        assertEquals("none", status(get(cache.query(1, producer, executor))));
        assertEquals(2, calls.get());
        // At 500 ms that answer has expired.
        SystemClock.sleep(1);
        // Errors, whether a Left or a failed future, are handed out but not kept, so each of these
        // queries calls the producer, five calls in all.
        next.set(CompletableFuture.completedFuture(Either.left(Error.of("down"))));
        assertHas(left(get(cache.query(1, producer, executor))), "down");
        next.set(CompletableFuture.failedFuture(new IllegalStateException("boom")));
        assertHas(left(get(cache.query(1, producer, executor))), "boom");
        next.set(CompletableFuture.completedFuture(Either.right(Maybe.none())));
        get(cache.query(1, producer, executor));
        assertEquals(5, calls.get());
    }

    @Test
    public void chunkedFetcherBoundsConcurrencyRetriesAndFailsWholeChunks() throws Exception {
        final BlockingQueue<Map.Entry<List<String>, CompletableFuture<Either<Error, ChunkedSkuFetcher.Page<String>>>>> calls =
                new LinkedBlockingQueue<>();
        // Each chunk call is queued with its own unfinished answer, so the test decides when and
        // how each chunk ends.
        final ChunkedSkuFetcher.PerChunkFetch<String> perChunk = chunk -> {
            final CompletableFuture<Either<Error, ChunkedSkuFetcher.Page<String>>> answer = new CompletableFuture<>();
            calls.add(Map.entry(List.copyOf(chunk), answer));
            return answer;
        };
        // Chunks of two, two at a time, with the base retry policy: a b, c d and e make three
        // chunks.
        final var result = new ChunkedSkuFetcher<>(perChunk, s -> s, 2, 2, retryPolicy, executor)
                .fetch(new LinkedHashSet<>(List.of("a", "b", "c", "d", "e")));
        // Only two chunk calls start; e waits for a free slot.
        assertEquals(2, calls.size());
        final var ab = calls.take();
        final var cd = calls.take();
        assertEquals(List.of("a", "b"), ab.getKey());
        assertEquals(List.of("c", "d"), cd.getKey());
        // cd's retry comes before e starts, so the slot is held through the retries.
        cd.getValue().complete(Either.left(Error.of("down")));
        final var cdRetry = calls.poll(20, TimeUnit.SECONDS);
        assertEquals(List.of("c", "d"), cdRetry.getKey());
        // The second failure ends cd's tries: RetryPolicy(2, 10) gives two attempts in all, and c
        // and d both get this Left.
        cdRetry.getValue().complete(Either.left(Error.of("down")));
        final var e = calls.poll(20, TimeUnit.SECONDS);
        assertEquals(List.of("e"), e.getKey());
        // e fails once, and its retry succeeds.
        e.getValue().complete(Either.left(Error.of("flaky")));
        calls.poll(20, TimeUnit.SECONDS).getValue().complete(Either.right(new ChunkedSkuFetcher.Page<>(List.of("e"), false)));
        // ab is still open, so the whole result waits.
        assertFalse(result.isDone());
        // zz wasn't asked for and is left out; b is missing from the page and comes back as a
        // Right of none; the true flag starts no further call.
        ab.getValue().complete(Either.right(new ChunkedSkuFetcher.Page<>(List.of("a", "zz"), true)));
        final Map<String, Either<Error, Maybe<String>>> found = get(result);
        assertEquals(Set.of("a", "b", "c", "d", "e"), found.keySet());
        assertEquals("a e", right(found.get("a")).orElse("") + " " + right(found.get("e")).orElse(""));
        assertFalse(right(found.get("b")).isSome());
        assertHas(left(found.get("c")), "down");
        assertHas(left(found.get("d")), "down");
        assertTrue(calls.isEmpty());
    }

    @Test
    public void serverErrorAnswersBecomeErrorsWithEndpointCodeAndMessage() throws Exception {
        final PrivonorStoreManager store = store();
        store.updateAuthToken(token);
        assertHas(left(get(store.createOrderBySkuAsync("trophy", null, 0, "USD", executor))),
                "Server error (endpoint=payment/item code=404 error_code=404): unknown or unsellable sku trophy");
        assertHas(left(get(store.queryVirtualItemsAsync(-1, 0, null, null, null, null, null, false, executor))),
                "code=400 error_code=400): bad limit: -1");
        // a status error other than 404 is not an unknown order
        store.updateAuthToken(token(""));
        assertHas(left(get(store.queryOrderStatusAsync(1, executor))), "code=401");
    }
}
