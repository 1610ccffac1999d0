/*
 * Restores a player's owned purchases for the Privonor store from two sources, and consumes them.
 * `query` sends virtual currency to `queryVirtualBalance`, which turns each positive balance into
 * one purchase. Every other product type goes to `queryInventory`, which pages the inventory
 * through `fetchInventoryItemsAsync`, filters the items by type and splits their quantities into
 * purchases. Each restored purchase gets a made-up order and invoice ID from
 * `createBatchedPurchase`, hashed from a holder key (project and user), the SKU and a seed, so the
 * same inventory yields the same IDs on every query. `isRestoredWithMadeUpOrderId` recomputes
 * those IDs, so the key and seed scheme in `computeHolderKey`, `createBatchedPurchase` and
 * `matchesRestoredId` must stay in step.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.payments.XPayments;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * `PurchaseManager` implementation for Privonor that restores purchases from the inventory and the
 * virtual currency balance.
 */
final class PrivonorPurchaseManagerInventory extends PrivonorPurchaseManager {
    // Maximum quantity of a SKU that is split into separate purchases; restored IDs are matched
    // against this many seeds.
    private static final int HARD_SPLIT_QUANTITY_CAP_PER_SKU = 100;

    /**
     * Requested page size for inventory fetches; `fetchInventoryItemsAsync` clamps it to 0–50, so
     * 200 becomes 50.
     */
    private final int maxItemsPerPage;
    /**
     * When true, every inventory item becomes one purchase carrying its whole quantity; when
     * false, quantities below the split cap become one purchase per unit.
     */
    private final boolean collapseRestoredMultiUnitPurchases;
    /**
     * Asked before each inventory page is fetched; returning true ends paging early without
     * recording an error.
     */
    private final ICheckIfInterruptedCallback checkIfInterruptedCallback;
    /**
     * Source of inventory pages, virtual balances and consumption, and of the project ID used in
     * the holder key.
     */
    private final PrivonorInventoryManager inventoryManager;
    /**
     * Passed with the auth token to `extractUserIdFromAuthToken` when the holder key is built.
     */
    private final JWTCache jwtCache;

    PrivonorPurchaseManagerInventory(
            int maxItemsPerPage,
            boolean collapseRestoredMultiUnitPurchases,
            ICheckIfInterruptedCallback checkIfInterruptedCallback,
            PrivonorInventoryManager inventoryManager,
            JWTCache jwtCache)
    {
        this.maxItemsPerPage = maxItemsPerPage;
        this.collapseRestoredMultiUnitPurchases = collapseRestoredMultiUnitPurchases;
        this.checkIfInterruptedCallback = checkIfInterruptedCallback;
        this.inventoryManager = inventoryManager;
        this.jwtCache = jwtCache;
    }

    /**
     * Computes the holder key once, before any fetch, so every purchase from one call shares the
     * same project and user scope; the product type string alone picks the code path.
     */
    @NonNull
    @Override
    public CompletableFuture<Either<BillingResult, QueryResult>> query(
            @NonNull AuthToken authToken,
            @NonNull QueryPurchasesParams queryParams,
            AsyncRetryScheduler.RetryPolicy retryPolicy,
            @NonNull ThreadPool threadPool,
            @Nullable Consumer<StartStopWatch> onFetchCompleted)
    {
        final String holderKey = computeHolderKey(authToken);

        // NOTE: Virtual currency is restored from the virtual balance endpoint instead of the
        // inventory, so it has a separate code path.
        if ("virtual_currency".equals(queryParams.getProductType())) {
            return queryVirtualBalance(
                    authToken,
                    holderKey,
                    retryPolicy,
                    threadPool,
                    onFetchCompleted);
        } else {
            return queryInventory(
                    authToken,
                    holderKey,
                    queryParams,
                    retryPolicy,
                    threadPool,
                    onFetchCompleted);
        }

    }

    /**
     * Chains a retried paged fetch with a mapping step on the thread pool's executor: a successful
     * item list is filtered, split into purchases and wrapped in a `QueryResult`. The outer
     * stopwatch spans the whole call and is the one handed to `onFetchCompleted`; the fetch and
     * processing phases only log their own timings.
     */
    private CompletableFuture<Either<BillingResult, QueryResult>> queryInventory(
            @NonNull AuthToken authToken,
            @NonNull final String holderKey,
            @NonNull QueryPurchasesParams queryParams,
            AsyncRetryScheduler.RetryPolicy retryPolicy,
            @NonNull ThreadPool threadPool,
            @Nullable Consumer<StartStopWatch> onFetchCompleted)
    {
        final StartStopWatch stopWatch;
        if (onFetchCompleted != null) {
            stopWatch = new StartStopWatch();
        } else {
            stopWatch = null;
        }

        // `runWithRetry` gets a supplier, so each retry calls `fetchInventoryItemsAsync` anew,
        // paging from the start with a fresh fetch stopwatch; that stopwatch exists only when the
        // caller asked for timing.
        final CompletableFuture<Either<BillingResult, List<InventoryApi.InventoryItem>>> itemsFuture =
                FutureUtils.runWithRetry(
                        () -> fetchInventoryItemsAsync(
                                authToken,
                                maxItemsPerPage,
                                (offset, limit) -> this.checkIfInterruptedCallback.onCheckIfInterrupted(
                                        offset, limit, "PrivonorPurchaseManagerInventory"),
                                threadPool,
                                stopWatch != null
                                        ? (v) -> v.stop(
                                        "[PrivonorPurchaseManagerInventory] Fetched inventory items",
                                        m -> Logger.verbose(m))
                                        : null),
                        retryPolicy,
                        threadPool.getExecutorService());

        // The mapping is given through `mapRight`, so it handles only a successful fetch; in that
        // case `onFetchCompleted` is reached from inside it.
        return FutureUtils.mapRight(
                itemsFuture,
                (inventoryItems) -> {
                    // Stopwatch

                    final StartStopWatch processingStopWatch;
                    // Processing is timed separately, and only when the caller asked for timing,
                    // which the outer stopwatch signals.
                    if (stopWatch != null) {
                        processingStopWatch = new StartStopWatch();
                    } else {
                        processingStopWatch = null;
                    }

                    // Filter the items by the requested product type and map them to purchases.
                    Logger.debug(String.format("[PrivonorPurchaseManagerInventory] Filtering purchases fetch request (type=%s)", queryParams.getProductType()));
                    Stream<InventoryApi.InventoryItem> stream;
                    // Lists over 256 items are filtered and mapped on a parallel stream;
                    // `Collectors.toList` keeps encounter order, so purchases come out in
                    // inventory order either way.
                    if (inventoryItems.size() > 256) {
                        stream = inventoryItems.parallelStream();
                    } else {
                        stream = inventoryItems.stream();
                    }
                    final List<Purchase> inAppProducts = stream
                            .filter(it -> {
                                // Virtual items with time limits can end at any moment, so they
                                // are not restored to the player.
                                if (it.getVirtualItemType().contains(
                                        type -> type == InventoryApi.VirtualItemType.TIME_LIMITED_ITEM))
                                {
                                    return false;
                                }

                                // An item with a known type passes only if that type's product
                                // type string equals the requested one; the second branch handles
                                // items whose type isn't recognised.
                                return it.getType().fold(
                                        (itemType) -> {
                                            // Virtual currency is restored from the balance endpoint instead.
                                            if (itemType == InventoryApi.ItemType.VIRTUAL_CURRENCY) {
                                                Logger.warn(
                                                        "[PrivonorPurchaseManagerInventory] The item inventory listed an owned virtual currency; skipping it, currency is restored from the balance endpoint (sku=%s)",
                                                        it.getSku());
                                                return false;
                                            }

                                            final String type = itemType.getPrivonorItemType().getProductType();
                                            return type.equals(queryParams.getProductType());
                                        },
                                        () -> {
                                            // Items of a type the client doesn't support are skipped.
                                            Logger.warn(
                                                    "[PrivonorPurchaseManagerInventory] Skipping an inventory item of an unsupported type (sku=%s)",
                                                    it.getSku());
                                            return false;
                                        });
                            })
                            .map(it -> {
                                // An item with an empty SKU takes the second branch and yields no
                                // purchase.
                                return OptionalUtils.fold(
                                        NonEmptyString.of(it.getSku()),
                                        (sku) -> {
                                            // A missing quantity counts as one unit.
                                            final int totalQuantity = it.getQuantity().map(Long::intValue).orElse(1);

                                            // Decide split size depending on mode
                                            final int splitSize;
                                            if (!this.collapseRestoredMultiUnitPurchases) {
                                                // Split purchases into single-unit chunks, so each purchase token
                                                // stands for one unit. Quantities at or above the hard cap are
                                                // collapsed into a single batch, since restored IDs are only
                                                // generated for that many chunks.
                                                if (totalQuantity < HARD_SPLIT_QUANTITY_CAP_PER_SKU) {
                                                    splitSize = 1;
                                                } else {
                                                    Logger.warn(
                                                            "[PrivonorPurchaseManagerInventory] Purchase quantity (%d) for SKU '%s' exceeds hard split cap (%d); collapsing into a single batch.",
                                                            totalQuantity, sku, HARD_SPLIT_QUANTITY_CAP_PER_SKU);
                                                    splitSize = totalQuantity;
                                                }
                                            } else {
                                                // Collapse all quantity into a single purchase object, whose
                                                // quantity is the total quantity of the item.
                                                splitSize = totalQuantity;
                                            }

                                            // Work out how many chunks we will actually emit (round up);
                                            // a quantity of 0 in collapse mode gives a split size of 0 and none
                                            final int chunkCount = splitSize > 0 ? (totalQuantity + splitSize - 1) / splitSize : 0;

                                            // Allocate a list with pre-reserved capacity
                                            final List<Integer> chunks = new ArrayList<Integer>(chunkCount);
                                            // Cuts the quantity into chunks of `splitSize`, the
                                            // last chunk taking the remainder. 3 units with split
                                            // size 1 give [1, 1, 1]; 150 units at the split cap
                                            // give [150]; 3 units in collapse mode give [3]. A
                                            // quantity of 0 with split size 1 gives no chunks and
                                            // so no purchase.
                                            int remaining = totalQuantity;
                                            while (remaining > 0) {
                                                final int chunkQuantity = Math.min(splitSize, remaining);
                                                chunks.add(chunkQuantity);
                                                remaining -= chunkQuantity;
                                            }

                                            // Map each quantity chunk to its Purchase
                                            final List<Purchase> splitPurchases = ListUtils.collect(
                                                    IntStream.range(0, chunks.size())
                                                            .boxed()
                                                            .collect(Collectors.toList()),
                                                    (uniqueIdSeed) ->
                                                            createBatchedPurchase(
                                                                    holderKey,
                                                                    sku,
                                                                    chunks.get(uniqueIdSeed),
                                                                    uniqueIdSeed)
                                                                    .mapRight(Maybe::of))
                                                    .getRightOr((errors) -> {
                                                        // A failure on any chunk sends the whole SKU's
                                                        // mapping to this branch, which logs all the errors
                                                        // together and yields no purchase for the SKU.
                                                        Logger.errorD(String.format(
                                                                "[PrivonorPurchaseManagerInventory] Failed to create a purchase, while fetching the inventory (sku=%s): %s",
                                                                sku, errors));
                                                        return Collections.<Purchase>emptyList();
                                                    });

                                            // Each chunk index serves as its ID seed, so the units
                                            // of one SKU get distinct made-up IDs. In split mode
                                            // the seeds run 0–98, inside the 0–99 range that
                                            // `matchesRestoredId` tries.
                                            return splitPurchases;
                                        },
                                        () -> {
                                            return Collections.<Purchase>emptyList();
                                        });
                            })
                            .flatMap(it -> it.stream())
                            .collect(Collectors.toList());

                    // Stopwatch

                    if (processingStopWatch != null) {
                        processingStopWatch.stop(
                                "[PrivonorPurchaseManagerInventory] Processed inventory items",
                                m -> Logger.verbose(m));
                    }

                    // The outer stopwatch goes to the callback just before the result is returned,
                    // so it covers the fetch, any retries and the processing.
                    if (onFetchCompleted != null) {
                        onFetchCompleted.accept(stopWatch);
                    }

                    return new QueryResult(inAppProducts);
                },
                threadPool.getExecutorService());
    }

    /**
     * Restores virtual currency from the balance endpoint. The balance query is retried as a
     * whole, and its error is logged and turned into a `BillingResult`. Each returned record with
     * a non-empty SKU and a positive amount becomes exactly one purchase with ID seed 0. Timing
     * works as in `queryInventory`.
     */
    private CompletableFuture<Either<BillingResult, QueryResult>> queryVirtualBalance(
            @NonNull AuthToken authToken,
            @NonNull final String holderKey,
            AsyncRetryScheduler.RetryPolicy retryPolicy,
            @NonNull ThreadPool threadPool,
            @Nullable Consumer<StartStopWatch> onFetchCompleted)
    {
        final StartStopWatch stopWatch;
        if (onFetchCompleted != null) {
            stopWatch = new StartStopWatch();
        } else {
            stopWatch = null;
        }

        // NOTE: Virtual currency amounts the player owns come from the virtual balance endpoint.
        return FutureUtils.mapRight(
                FutureUtils.runWithRetry(
                        () -> FutureUtils.map(
                                this.inventoryManager.queryVirtualBalanceAsync(
                                        authToken,
                                        threadPool.getExecutorService()),
                                (it) -> {
                                    // Logs a failure and converts it into a `BillingResult` Left;
                                    // a success passes through unchanged as Right.
                                    return it.fold(
                                            (error) -> {
                                                Logger.errorD(error);
                                                return Either.left(error.toBillingResult());
                                            },
                                            Either::right);
                                },
                                threadPool.getExecutorService()),
                        retryPolicy,
                        threadPool.getExecutorService()),
                (response) -> {
                    // Stopwatch

                    final StartStopWatch processingStopWatch;
                    // The processing stopwatch is created only when the caller asked for timing.
                    if (stopWatch != null) {
                        processingStopWatch = new StartStopWatch();
                    } else {
                        processingStopWatch = null;
                    }

                    Logger.debug(
                            "[PrivonorPurchaseManagerInventory] Mapping virtual currency balance to purchases (item_count=%d)",
                            response.getItems().size());

                    // This endpoint returns an amount for each sku, so each returned item maps to a Purchase.
                    final List<Purchase> inAppProducts = response.getItems()
                            .stream()
                            .map((record) -> {
                                // `NonEmptyString.maybeOf` sends a record with an empty SKU to the
                                // `emptyList` branch, so it yields no purchase.
                                return NonEmptyString.maybeOf(record.getSku())
                                        .fold(
                                                (sku) -> {
                                                    // SKUs without a positive balance are not restored.
                                                    final long totalQuantity = record.getAmount();
                                                    if (totalQuantity <= 0) {
                                                        Logger.debug(
                                                                "[PrivonorPurchaseManagerInventory] Skipping a non-positive virtual balance (sku=%s amount=%d)",
                                                                sku, totalQuantity);
                                                        return Collections.<Purchase>emptyList();
                                                    }

                                                    int quantity;
                                                    // Amounts beyond the int range are clamped because
                                                    // `createBatchedPurchase` takes an int quantity:
                                                    // 3000000000 becomes 2147483647.
                                                    if (totalQuantity > Integer.MAX_VALUE) {
                                                        quantity = Integer.MAX_VALUE;
                                                        Logger.warn(
                                                                "[PrivonorPurchaseManagerInventory] Virtual balance for SKU '%s' (%d) exceeds %d; clamping.",
                                                                sku, totalQuantity, Integer.MAX_VALUE);
                                                    } else {
                                                        quantity = (int)totalQuantity;
                                                    }

                                                    // Seed 0 is used because each SKU yields a single
                                                    // purchase, so a balance gets the same made-up ID as
                                                    // the first chunk of an inventory item with the same
                                                    // SKU and holder key.
                                                    return createBatchedPurchase(
                                                            holderKey,
                                                            sku,
                                                            quantity,
                                                            0)
                                                            .fold(
                                                                    (errors) -> {
                                                                        Logger.errorD(String.format(
                                                                                "[PrivonorPurchaseManagerInventory] Failed to create a purchase, while fetching the virtual balance (sku=%s): %s",
                                                                                sku, errors));
                                                                        return Collections.<Purchase>emptyList();
                                                                    },
                                                                    Collections::singletonList);
                                                },
                                                Collections::<Purchase>emptyList);
                            })
                            .flatMap(List::stream)
                            .collect(Collectors.toList());

                    // Stopwatch

                    if (processingStopWatch != null) {
                        processingStopWatch.stop(
                                "[PrivonorPurchaseManagerInventory] Processed virtual balance",
                                m -> Logger.verbose(m));
                    }

                    if (onFetchCompleted != null) {
                        onFetchCompleted.accept(stopWatch);
                    }

                    return new QueryResult(inAppProducts);
                },
                threadPool.getExecutorService());
    }

    /**
     * Consumes through the inventory endpoint, retried as a whole, using the SKU from the token;
     * on success it returns the same decoded token it was given. `onConsumeCompleted` runs in the
     * final map on whatever Either the retried call ends with.
     */
    @NonNull
    @Override
    public CompletableFuture<Either<BillingResult, DecodedPurchaseToken>> consume(
            @NonNull AuthToken authToken,
            @NonNull ConsumeParams params,
            @NonNull DecodedPurchaseToken decodedPurchaseToken,
            AsyncRetryScheduler.RetryPolicy retryPolicy,
            @NonNull ThreadPool threadPool,
            @Nullable Consumer<StartStopWatch> onConsumeCompleted)
    {
        final StartStopWatch stopWatch;
        if (onConsumeCompleted != null) {
            stopWatch = new StartStopWatch();
        } else {
            stopWatch = null;
        }

        return FutureUtils.map(
                FutureUtils.runWithRetry(
                        () -> {
                            // Consume the quantity recorded in the purchase token, or a single
                            // unit if the token has none.
                            final long amount = decodedPurchaseToken.asPrivonor()
                                    .map((v) -> (long)v.getQuantity())
                                    .orElse(1L);

                            // A Left from the consume call is logged and turned into a
                            // `BillingResult`; a success is replaced by the decoded token, so
                            // callers get back what they consumed.
                            return FutureUtils.map(
                                    this.inventoryManager.consumeItemAsync(
                                            authToken,
                                            decodedPurchaseToken.getSkuNe().getString(),
                                            amount,
                                            null,
                                            threadPool.getExecutorService()),
                                    (consumeResponse) -> {
                                        return consumeResponse.fold(
                                                (error) -> {
                                                    Logger.errorD(error);
                                                    return Either.<BillingResult, DecodedPurchaseToken>left(error.toBillingResult());
                                                },
                                                (v) -> {
                                                    return Either.<BillingResult, DecodedPurchaseToken>right(decodedPurchaseToken);
                                                });
                                    },
                                    threadPool.getExecutorService());
                        },
                        retryPolicy,
                        threadPool.getExecutorService()),
                (v) -> {
                    if (onConsumeCompleted != null) {
                        onConsumeCompleted.accept(stopWatch);
                    }

                    return v;
                },
                threadPool.getExecutorService());
    }

    /**
     * Turns a resumed payment into the order's purchases: the invoice ID is pulled from the
     * payment result, the order's bundle contents are resolved, and the callback builds the final
     * result. Missing invoice IDs, exceptions from the callback and exceptions thrown while
     * starting all become a Left `BillingResult`. Every branch here wraps its value in
     * `Optional.of`.
     */
    @NonNull
    @Override
    public CompletableFuture<Optional<Either<BillingResult, List<Purchase>>>> completeBillingFlow(
            @NonNull XPayments.Result resumedPaymentResult,
            @NonNull OrderInfo orderInfo,
            @NonNull IBundleContentResolver bundleContentResolver,
            @NonNull ICreateBillingFlowResultCallback createBillingFlowResultCallback,
            @NonNull ThreadPool threadPool)
    {
        // The outer try catches exceptions thrown synchronously while the invoice ID is extracted
        // or the bundle lookup is started; exceptions in the later mapping are caught by the inner
        // try.
        try {
            return PrivonorUtils.extractInvoiceIdFromResult(resumedPaymentResult)
                    .fold(
                            (invoiceId) -> {
                                // Resolve the bundle contents before building the billing flow result.
                                return FutureUtils.map(
                                        bundleContentResolver.resolveBundleContentsAsync(orderInfo.skuNe),
                                        (productDetails) -> {
                                            // `Optional.of` sits inside this try, so a null result
                                            // from the callback also ends up as the Left below.
                                            try {
                                                final Either<BillingResult, List<Purchase>> result = createBillingFlowResultCallback.onCreateBillingFlowResult(
                                                        orderInfo,
                                                        invoiceId,
                                                        productDetails);
                                                return Optional.of(result);
                                            } catch (Exception e) {
                                                return Optional.of(
                                                        Either.left(Error.of(
                                                                        e,
                                                                        "Failed to build the billing flow result (sku=%s order_id=%d)",
                                                                        orderInfo.skuNe, orderInfo.orderId)
                                                                .toBillingResult()));
                                            }
                                        },
                                        threadPool.getExecutorService());
                            },
                            () -> {
                                return FutureUtils.completed(Optional.of(Either.left(Error.of(
                                        "Payment result doesn't have a valid invoice ID (sku=%s order_id=%d)",
                                        orderInfo.skuNe, orderInfo.orderId)
                                        .toBillingResult())));
                            });
        } catch (Exception e) {
            return FutureUtils.completed(Optional.of(Either.left(Error.of(
                            e,
                            "Failed to complete the billing flow (sku=%s order_id=%d)",
                            orderInfo.skuNe, orderInfo.orderId)
                    .toBillingResult())));
        }
    }

    /**
     * Tells whether a token carries a made-up ID of the kind `createBatchedPurchase` generates,
     * rebuilding the holder key from the given auth token. A token restored under another project
     * or user matches only through the bare-SKU check in `matchesRestoredId`.
     */
    @Override
    public boolean isRestoredWithMadeUpOrderId(
            @NonNull AuthToken authToken,
            @NonNull DecodedPurchaseTokenPrivonor decodedPurchaseTokenPrivonor)
    {
        final String holderKey = computeHolderKey(authToken);
        return matchesRestoredId(holderKey, decodedPurchaseTokenPrivonor);
    }

    /**
     * Pages the whole inventory through `PagedFetcher` with one `queryInventoryAsync` call per
     * page. It reports Left if any page failed, even when earlier pages succeeded; otherwise it
     * returns every item collected. The stopwatch covers all pages of this one attempt.
     */
    private CompletableFuture<Either<BillingResult, List<InventoryApi.InventoryItem>>> fetchInventoryItemsAsync(
            AuthToken authToken,
            int maxItemsPerPage,
            BiFunction<Integer, Integer, Boolean> checkIfInterrupted,
            ThreadPool threadPool,
            Consumer<StartStopWatch> onFetchCompleted)
    {
        final StartStopWatch stopWatch;
        if (onFetchCompleted != null) {
            stopWatch = new StartStopWatch();
        } else {
            stopWatch = null;
        }

        // Clamps the page size into 0–50: 200 becomes 50, -5 becomes 0, and 20 stays 20.
        final int limit = Math.max(0, Math.min(maxItemsPerPage, 50));
        // The error is kept in an atomic holder because page callbacks run on executor threads; it
        // is read once paging finishes.
        final AtomicReference<Maybe<Error>> queryError = new AtomicReference<>(Maybe.<Error>none());
        final CompletableFuture<Optional<List<InventoryApi.InventoryItem>>> fetchFuture = PagedFetcher.fetch(
                limit,
                threadPool.getExecutorService(),
                (offset, currentItemCount) -> {
                    // An interruption ends paging without recording an error, so the query is not
                    // reported as failed.
                    if (checkIfInterrupted.apply(offset, currentItemCount)) {
                        return CompletableFuture.<PagedFetcher.FetchResult<InventoryApi.InventoryItem>>completedFuture(
                                PagedFetcher.FetchResult.forFinished());
                    }

                    return FutureUtils.map(
                            this.inventoryManager.queryInventoryAsync(
                                    authToken,
                                    currentItemCount,
                                    offset,
                                    threadPool.getExecutorService()),
                            (result) -> {
                                // A failed page is logged, recorded and ends paging; a successful
                                // page hands its items to the fetcher with a continue result.
                                return result.fold(
                                        (error) -> {
                                            Logger.errorD(error);
                                            queryError.set(Maybe.of(error));
                                            return PagedFetcher.FetchResult.forFinished();
                                        },
                                        (inventory) -> {
                                            return PagedFetcher.FetchResult.forContinue(inventory.getItems());
                                        });
                            },
                            threadPool.getExecutorService());
                });

        return FutureUtils.map(
                fetchFuture,
                (inventoryItems) -> {
                    if (onFetchCompleted != null) {
                        onFetchCompleted.accept(stopWatch);
                    }

                    // A recorded error wins over any fetched items, so a partial inventory is
                    // never returned as success; an empty fetch result becomes an empty list.
                    return queryError.get()
                            .fold(
                                    (error) -> {
                                        return Either.<BillingResult, List<InventoryApi.InventoryItem>>left(
                                                error.toBillingResult());
                                    },
                                    () -> {
                                        return Either.<BillingResult, List<InventoryApi.InventoryItem>>right(
                                                inventoryItems.orElseGet(Collections::emptyList));
                                    });
                },
                threadPool.getExecutorService());
    }

    /**
     * Builds "project ID:user ID". When the user ID can't be extracted, a warning is logged and
     * the user part is left empty, so the key is the project ID followed by a colon and the IDs
     * are scoped only to the project.
     */
    private String computeHolderKey(AuthToken authToken) {
        // NOTE: The key is made of the project ID and, when the auth token has one, the user ID,
        // so restored purchase IDs are scoped to the project and the player.
        return this.inventoryManager.getProjectId().value + ":" + extractUserIdFromAuthToken(
                        authToken, this.jwtCache)
                .fold(
                        (error) -> {
                            Logger.warn(
                                    "[PrivonorPurchaseManagerInventory] Restored purchase IDs are not scoped to the user, the auth token has no user ID: %s",
                                    error);
                            return "";
                        },
                        NonEmptyString::getString);
    }

    /**
     * Rejects tokens that have no invoice ID or whose invoice ID differs from the original order
     * ID. It then tries seeds 0–99 against two keys, the holder-keyed form that
     * `createBatchedPurchase` uses and the bare SKU, which is up to 200 hashes per call. The first
     * match ends the search.
     */
    private static boolean matchesRestoredId(
            @NonNull final String holderKey,
            @NonNull DecodedPurchaseTokenPrivonor decodedPurchaseTokenPrivonor)
    {
        // A restored purchase has the same made-up ID as both its invoice ID and its original
        // order ID, as generated by `createBatchedPurchase()`. IDs are checked with and without
        // the holder key.
        final Optional<Long> invoiceIdOptional = decodedPurchaseTokenPrivonor.getInvoiceId();
        if (!invoiceIdOptional.isPresent()
                || !invoiceIdOptional.equals(decodedPurchaseTokenPrivonor.getOriginalOrderId()))
        {
            return false;
        }
        final long invoiceId = invoiceIdOptional.get();

        final String skuString = decodedPurchaseTokenPrivonor.getSkuNe().getString();
        return IntStream.range(0, HARD_SPLIT_QUANTITY_CAP_PER_SKU).anyMatch(
                (uniqueIdSeed) -> {
                    return computeRestoredId(
                                    holderKey + ":" + skuString,
                                    uniqueIdSeed) == invoiceId
                            || computeRestoredId(
                                    skuString,
                                    uniqueIdSeed) == invoiceId;
                });
    }

    /**
     * Derives one ID from holder key, SKU and seed and uses it as both the order and the invoice
     * ID, which is the equality `matchesRestoredId` checks first. A null signature becomes a Left;
     * otherwise `Purchase.createForPrivonor` builds an `INVENTORY_RESTORE` purchase, and its Either
     * is returned as is.
     */
    private static Either<BillingResult, Purchase> createBatchedPurchase(
            @NonNull final String holderKey,
            @NonNull NonEmptyString sku,
            int quantity,
            int uniqueIdSeed)
    {
        // `holderKey` namespaces restored IDs to the project and user. The stable hash keeps
        // them the same across restarts. The order ID and the invoice ID are the same value.
        final String uniqueKey = holderKey + ":" + sku.getString();
        final long orderId = computeRestoredId(uniqueKey, uniqueIdSeed);
        final long invoiceId = orderId;

        // Create a signature from the order and invoice IDs.
        final UUID signature = Purchase.generateSignature(orderId, invoiceId);
        return Either.ofNullable(
                        signature,
                        () -> Error.of(
                                "Failed to generate a signature (sku=%s order_id=%d invoice_id=%d quantity=%d)",
                                sku, orderId, invoiceId, quantity)
                                .toBillingResult())
                .flatMapRight((safeSignature) -> {
                    return Purchase.createForPrivonor(
                            sku,
                            quantity,
                            Purchase.Origin.INVENTORY_RESTORE,
                            0,
                            safeSignature,
                            orderId,
                            invoiceId,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null);
                });
    }

    /**
     * The result lies in 0–2147483647 and is never negative. The same key and seed give the same
     * ID on every run, which lets `matchesRestoredId` recompute it.
     */
    private static long computeRestoredId(@NonNull final String uniqueKey, int uniqueIdSeed) {
        // To ensure we stay under the 31bit boundary, we only use the lower 31 bits
        // instead of the full 63 bits.
        return HashUtils.computeStableHash64(uniqueKey + ":" + uniqueIdSeed) & 0x7fffffffL;
    }

    /**
     * Lets the owner stop inventory paging. It receives the page offset, `limit` and a caller tag
     * for logging, and returning true stops paging.
     */
    interface ICheckIfInterruptedCallback {
        boolean onCheckIfInterrupted(int offset, int limit, String log);
    }
}
