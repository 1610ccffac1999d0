/*
 * Fronts the store API for one project and the current auth token. Plain list queries go straight
 * to `StoreApi.Api` and attach the token only when `requiresAuth` is set. Lookups by SKU go
 * through an `PrivonorSkuCache` fed by a `ChunkedSkuFetcher`, and order status goes through
 * `PrivonorOrderStatusCache`. Order creation and status calls need a token and return a Left error
 * without one. `updateAuthToken` may be called at any time, and `shutdown` clears both caches.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

final class PrivonorStoreManager {
    private final ProjectId projectId;
    private final StoreApi.Api api;
    private final PrivonorSkuCache<FetchedVirtualItem> virtualItemCache;
    private final PrivonorOrderStatusCache orderStatusCache;
    /**
     * Volatile, so a token set by `updateAuthToken` on one thread is seen by requests started on
     * another. Null sends no token to the list queries and makes `withAuthToken` calls fail.
     */
    private volatile AuthToken authToken;

    public PrivonorStoreManager(
            @NonNull ProjectId projectId,
            @NonNull PrivonorApiAnalytics analytics,
            @Nullable Long skuCacheTtlMillis)
    {
        this.projectId = projectId;
        this.api = new StoreApi.Api(analytics);
        this.virtualItemCache = new PrivonorSkuCache<>(skuCacheTtlMillis);
        this.orderStatusCache = new PrivonorOrderStatusCache();
    }

    public void updateAuthToken(@Nullable AuthToken authToken) {
        this.authToken = authToken;
    }

    public CompletableFuture<Either<Error, StoreApi.VirtualItems>> queryVirtualItemsAsync(
            int limit,
            int offset,
            @Nullable List<String> skus,
            @Nullable String locale,
            @Nullable List<String> groups,
            @Nullable String country,
            @Nullable Boolean includeMap,
            boolean requiresAuth,
            @NonNull ExecutorService executor)
    {
        // The token is read at call time, so a query started before `updateAuthToken` is not
        // affected by the update.
        return api.queryVirtualItemsAsync(
                projectId,
                requiresAuth ? authToken : null,
                limit,
                offset,
                skus,
                locale,
                groups,
                country,
                includeMap,
                executor);
    }

    public CompletableFuture<Either<Error, StoreApi.VirtualItems>> querySellableItemsAsync(
            int limit,
            int offset,
            @Nullable List<String> skus,
            @Nullable String locale,
            @Nullable List<String> attributes,
            @Nullable String country,
            @Nullable Boolean priceFetch,
            boolean requiresAuth,
            @NonNull ExecutorService executor)
    {
        return api.querySellableItemsAsync(
                projectId,
                requiresAuth ? authToken : null,
                limit,
                offset,
                skus,
                locale,
                attributes,
                country,
                priceFetch,
                executor);
    }

    /**
     * Looks up items by SKU through the cache, so only missing or expired SKUs reach the fetcher,
     * which is built with `limit`, `numConcurrentRequests` and `retryPolicy`. Each requested SKU
     * comes back as an error, an item or `Nothing`.
     */
    public CompletableFuture<Map<String, Either<Error, Maybe<FetchedVirtualItem>>>> queryVirtualItemsBySkusAsync(
            @NonNull Set<String> skus,
            @Nullable String locale,
            @Nullable String country,
            boolean requiresAuth,
            boolean priceFetch,
            int limit,
            int numConcurrentRequests,
            @NonNull AsyncRetryScheduler.RetryPolicy retryPolicy,
            @NonNull ExecutorService executor,
            @Nullable Consumer<StartStopWatch> onFetchCompleted)
    {
        final StartStopWatch stopWatch;
        if (onFetchCompleted != null) {
            stopWatch = new StartStopWatch();
        } else {
            stopWatch = null;
        }

        // Built only when a locale or a country was given, with a missing part becoming an empty
        // string: locale "en" with no country gives "en" with an empty country. If neither is
        // given, the result is null.
        final Locale requestedLocale = (locale != null || country != null)
                ? new Locale(locale != null ? locale : "", country != null ? country : "")
                : null;
        // Each chunk is fetched with its own size as the limit and offset 0, so one request asks
        // for exactly that chunk's SKUs. Items whose type string doesn't parse as an
        // `PrivonorItemType` are dropped.
        final ChunkedSkuFetcher.PerChunkFetch<FetchedVirtualItem> perChunkFetch =
                (skuChunk) -> FutureUtils.mapRight(
                        querySellableItemsAsync(
                                skuChunk.size(),
                                0,
                                skuChunk,
                                locale,
                                null,
                                country,
                                priceFetch,
                                requiresAuth,
                                executor),
                        (virtualItems) -> {
                            // Prefer the locale reported by the server, falling back to the
                            // requested locale and country.
                            final Locale geoLocale = virtualItems.getGeoLocale()
                                    .toOptional()
                                    .orElse(requestedLocale);
                            final List<FetchedVirtualItem> items = virtualItems.getItems().stream()
                                    .filter((it) -> {
                                        if (it.getType().flatMap(PrivonorItemType::parse).isSome()) {
                                            return true;
                                        }

                                        Logger.warn(
                                                "[SkuFetch] Skipping item with unsupported type (sku=%s type=%s)",
                                                it.getSku(), it.getType().orElse("unknown"));
                                        return false;
                                    })
                                    .map((it) -> new FetchedVirtualItem(it, geoLocale))
                                    .collect(Collectors.toList());
                            return new ChunkedSkuFetcher.Page<>(items, virtualItems.hasMore());
                        },
                        executor);
        // The key extractor tells the chunked fetcher which SKU each item answers; that is how
        // items are matched back to the requested SKUs.
        final SkuFetcher<FetchedVirtualItem> fetcher = new ChunkedSkuFetcher<>(
                perChunkFetch,
                (it) -> it.getVirtualItem().getSku(),
                limit,
                numConcurrentRequests,
                retryPolicy,
                executor);

        final CompletableFuture<Map<String, Either<Error, Maybe<FetchedVirtualItem>>>> resultFuture =
                this.virtualItemCache.acquire(skus, fetcher, executor);
        // The completion callback is attached only when timing was requested. It fires once the
        // cache result completes, including for SKUs reused from the cache.
        if (stopWatch != null) {
            FutureUtils.ifCompleted(
                    resultFuture,
                    (unused) -> onFetchCompleted.accept(stopWatch),
                    executor);
        }
        return resultFuture;
    }

    public CompletableFuture<Either<Error, Maybe<StoreApi.OrderStatus>>> queryOrderStatusAsync(
            long orderId,
            @NonNull ExecutorService executor)
    {
        // The supplier lets `PrivonorOrderStatusCache` choose when to call the API; the token is
        // read when the supplier runs, not when this method is called.
        return this.orderStatusCache.query(
                orderId,
                () -> withAuthToken(
                        (authToken) -> api.queryOrderStatusAsync(
                                projectId, authToken, orderId, executor),
                        () -> Error.of(
                                "Couldn't query an order without an auth token (order_id=%d)",
                                orderId)),
                executor);
    }

    public CompletableFuture<Either<Error, StoreApi.CreateOrderResult>> createOrderBySkuAsync(
            @NonNull String sku,
            StoreApi.PaymentOptions paymentOptions,
            long amount,
            @NonNull String currency,
            @NonNull ExecutorService executor)
    {
        // Without a token no request is sent, and the returned future is already completed with
        // the SKU in the error.
        return withAuthToken(
                (authToken) -> api.createOrderBySkuAsync(
                        projectId, authToken, sku, paymentOptions, amount, currency, executor),
                () -> Error.of("Couldn't create an order without an auth token (sku=%s)", sku));
    }

    public void shutdown() {
        // The SKU cache fails its in-flight futures on clear, so callers waiting on a lookup
        // finish with an error instead of hanging.
        this.virtualItemCache.clear();
        this.orderStatusCache.clear();
    }

    /**
     * Reads the volatile token once into a local, so a concurrent `updateAuthToken(null)` can't
     * slip between the null check and the call. Without a token, the error from `onError` comes
     * back as an already completed Left.
     */
    private <T> CompletableFuture<Either<Error, T>> withAuthToken(
            Function<AuthToken, CompletableFuture<Either<Error, T>>> f,
            Supplier<Error> onError)
    {
        final AuthToken authToken = this.authToken;
        if (authToken != null) {
            return f.apply(authToken);
        } else {
            return FutureUtils.completedAsLeft(onError.get());
        }
    }
}
