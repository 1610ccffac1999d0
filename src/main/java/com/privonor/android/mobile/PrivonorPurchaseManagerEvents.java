/*
 * Implements purchase querying and consumption on top of the event feed of PrivonorEventManager:
 * payment events become purchases, and consuming a purchase tallies its SKU until every SKU of the
 * event is tallied, at which point the event itself is consumed. Two locks split the state:
 * stateLock guards the shared events request and the invoice IDs awaited after a billing flow,
 * consumedEventsLock guards the consume tally. query and consume both load the persisted partial
 * tally once through hydrateTally, then read events through the shared queryImpl future. A
 * listener registered in the constructor forwards live payment events to onExternalPurchase when
 * they match an awaited invoice ID.
 */
package com.privonor.android.mobile;

import android.util.Pair;

import com.privonor.android.payments.XPayments;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class PrivonorPurchaseManagerEvents extends PrivonorPurchaseManager {
    /** The in-flight events query, shared by concurrent queries. Note that {@code stateLock} must be held. */
    private CompletableFuture<Either<BillingResult, QueryResultInternal>> purchasesFuture = null;
    /** Invoice IDs of completed billing flows whose events haven't arrived yet. Note that {@code stateLock} must be held. */
    private final Set<Long> expectedInvoiceIds = new HashSet<>();

    /** All fields below must be accessed with {@link #consumedEventsLock} synchronized. */
    private static final class ConsumedEvents {
        /** Events that were completely consumed. */
        public final Set<Integer> consumedIds = new HashSet<>();
        /** Tracks the SKUs that were already consumed per event id, for partially consumed events. */
        public final Map<Integer, Set<String>> consumedSkusById = new HashMap<>();
        /** Concurrent consuming calls wait on the same consume future, so that no over-consumes happen. */
        public final Map<Integer, CompletableFuture<Either<BillingResult, Unit>>> pendingConsumeFuturesById = new HashMap<>();
        /** Whether the tally was already loaded from the durable store. */
        public boolean tallyHydrated = false;
        /** The Privonor user ID of this tally. */
        public String tallyUserId = null;
    }

    /** Must be accessed with {@link #consumedEventsLock} synchronized. */
    private final ConsumedEvents consumedEvents = new ConsumedEvents();
    /** Guards {@code consumedEvents}. */
    private final Object consumedEventsLock = new Object();
    /** Holds the separate state of {@code expectedInvoiceIds}, as well as {@code purchasesFuture} (cuz it's related). */
    private final Object stateLock = new Object();

    private final PrivonorEventManager eventManager;
    private final JWTCache jwtCache;
    /**
     * Durable per-project, per-user store of partial consume tallies, read by hydrateTally and
     * written by persistTally.
     */
    private final ConsumedTallyStore tallyStore;
    /**
     * Special events query profile, applied while there are expected invoice IDs after a billing flow, and purged once all of them came in as events; null if not configured.
     */
    private final PrivonorEventManager.QueryProfileArgs expectedInvoiceIdsQueryProfileArgs;

    @Override
    public boolean isRestoredWithMadeUpOrderId(AuthToken authToken, DecodedPurchaseTokenPrivonor purchaseToken) {
        // This manager never reports a restored purchase with a made-up order id.
        return false;
    }

    PrivonorPurchaseManagerEvents(
        Config.Integration.Privonor.Events settings,
        PrivonorEventManager eventManager,
        AppContext appContext,
        JWTCache jwtCache,
        Consumer<Either<Error, List<Purchase>>> onExternalPurchase
    ) {
        this.eventManager = eventManager;
        this.jwtCache = jwtCache;
        this.tallyStore = ConsumedTallyStore.of(appContext);
        // The profile gets a fixed internal name so that applyQueryProfile in completeBillingFlow
        // and purgeQueryProfile in the listener act on the same profile; with no profile
        // configured both steps are skipped.
        this.expectedInvoiceIdsQueryProfileArgs = settings.getQueryProfileIfExpectingPurchases() != null
            ? new PrivonorEventManager.QueryProfileArgs("__internal_expected_invoice_ids_query_profile__", settings.getQueryProfileIfExpectingPurchases())
            : null;

        // External purchase handling
        eventManager.addListener(event -> {
            // OrderPaid events are unwrapped to their inner payment, so both kinds go through the
            // same invoice-ID check below.
            PrivonorEvent.Payment eventPayment;
            if (event instanceof PrivonorEvent.Payment) {
                eventPayment = (PrivonorEvent.Payment) event;
            } else if (event instanceof PrivonorEvent.OrderPaid) {
                eventPayment = ((PrivonorEvent.OrderPaid) event).getEvent();
            } else if (event instanceof PrivonorEvent.PaymentMangled) {
                Logger.debug(StringUtils.format(
                    "[PrivonorPurchaseManagerEvents] Found a mangled purchase event, consuming it right away (id=%d): %s",
                    event.getId(), event.getJson()
                ));
                // A mangled event is consumed at once and never reaches onExternalPurchase.
                return Optional.of(PrivonorEventManager.ListenerResult.CONSUME);
            } else {
                eventPayment = null;
            }

            // Any other event type gets an empty result.
            if (eventPayment == null) return Optional.empty();

            var invoiceId = eventPayment.getInvoiceId();
            // With an invoice ID the payment counts as expected only if that ID was awaited after
            // a billing flow and is removed now, so each invoice is forwarded once; without one,
            // the isExternalFreePurchaseHandlingEnabled setting decides.
            var isExpected = invoiceId.isPresent() ? OptionalUtils.contains(invoiceId, invoiceIdValue -> {
                synchronized (stateLock) {
                    var wasEmpty = expectedInvoiceIds.isEmpty();
                    var removed = expectedInvoiceIds.remove(invoiceIdValue);

                    // The profile is purged only when this removal drains a non-empty set: with
                    // {7}, invoice 7 removes it and purges, while invoice 9 arriving to {7} or to
                    // an empty set does not.
                    var shouldPurgeQueryProfile = expectedInvoiceIdsQueryProfileArgs != null
                        && !wasEmpty
                        && expectedInvoiceIds.isEmpty();
                    if (shouldPurgeQueryProfile) {
                        Logger.debug("[PrivonorPurchaseManagerEvents] Not expecting any invoice IDs anymore, disabling the special events query profile..");
                        eventManager.purgeQueryProfile(expectedInvoiceIdsQueryProfileArgs);
                    }

                    return removed;
                }
            }) : settings.isExternalFreePurchaseHandlingEnabled();

            if (isExpected) {
                // The purchases are converted with origin LIVE and handed to onExternalPurchase on
                // the main thread, outside stateLock.
                MainThreadScheduler.schedule(() -> onExternalPurchase.accept(eventPayment.toPurchases(Purchase.Origin.LIVE)));
            } else {
                Logger.debug(StringUtils.format(
                    "[PrivonorPurchaseManagerEvents] Received an event '%s' (id=%d), but it's not expected, skipping..",
                    eventPayment.getClass().getSimpleName(), eventPayment.getId()
                ));
            }

            // Both forwarded and skipped payments report HANDLED, unlike the empty result for
            // unrelated events.
            return Optional.of(PrivonorEventManager.ListenerResult.HANDLED);
        });
    }

    /**
     * Returns the purchases of the payment events, leaving out completely consumed events and the already consumed SKUs of partially consumed ones.
     * @see #consume
     * @see #persistTally
     */
    @Override
    public CompletableFuture<Either<BillingResult, QueryResult>> query(
        AuthToken authToken,
        QueryPurchasesParams queryParams,
        AsyncRetryScheduler.RetryPolicy retryPolicy,
        ThreadPool threadPool,
        Consumer<StartStopWatch> onServerHit
    ) {
        // Hydrating first makes the filter below see persisted partial consumes; e.g. with event 5
        // holding SKUs a and b and a tally of {5: {a}}, only the purchase for b is returned, and
        // nothing for an event in consumedIds.
        return FutureUtils.flatMapRight(
            hydrateTally(authToken, threadPool),
            unit -> FutureUtils.mapRight(queryImpl(threadPool), queryResult -> {
                synchronized (consumedEventsLock) {
                    return new QueryResult(queryResult.purchasesByEventId.entrySet().stream().flatMap(e -> {
                        if (consumedEvents.consumedIds.contains(e.getKey())) return Stream.empty();

                        // A purchase without a product never matches the tally and is always kept.
                        var consumedSkus = Maybe.ofNullable(consumedEvents.consumedSkusById.get(e.getKey())).orElse(Set.of());
                        return consumedSkus.isEmpty() ? e.getValue().toList().stream() : e.getValue().toList().stream().filter(purchase ->
                            !purchase.getProduct().contains(consumedSkus::contains));
                    }).collect(Collectors.toList()));
                }
            }, threadPool.getExecutorService()), threadPool.getExecutorService()
        );
    }

    /**
     * Consumes a purchase of a queried payment event; the event itself is consumed once all of its SKUs were consumed.
     * <p> Waits on the events to be loaded first.
     */
    @Override
    public CompletableFuture<Either<BillingResult, DecodedPurchaseToken>> consume(
        AuthToken authToken,
        ConsumeParams consumeParams,
        DecodedPurchaseToken decodedToken,
        AsyncRetryScheduler.RetryPolicy retryPolicy,
        ThreadPool threadPool,
        Consumer<StartStopWatch> onServerHit
    ) {
        // Only an Privonor token that carries an original order ID can be consumed; anything else
        // fails as Left without querying events.
        return FutureUtils.flatMapRight(
            hydrateTally(authToken, threadPool),
            unit -> OptionalUtils.fold(
                decodedToken.asPrivonor().flatMap(privonorToken -> privonorToken.getOriginalOrderId().map(
                    orderId -> new DecodedTokenWithOriginalOrderId(privonorToken, orderId)
                )),
                tokenWithOrderId -> {
                    var orderId = tokenWithOrderId.originalOrderId;
                    var invoiceId = tokenWithOrderId.decodedToken.getInvoiceId(); // empty for a free purchase
                    var sku = tokenWithOrderId.decodedToken.getSkuNe().getString();

                    // The matching event must hold one purchase with the same original order ID,
                    // the same SKU and either the token's invoice ID as its order ID or, for a
                    // token without invoice ID, a null order ID; the first such event is tallied,
                    // and no match yields an unknown-purchase error.
                    return FutureUtils.flatMapRight(
                        queryImpl(threadPool),
                        queryResult -> OptionalUtils.fold(
                            queryResult.purchasesByEventId.entrySet().stream().filter(e -> e.getValue().toList().stream().anyMatch(purchase ->
                                MiscUtils.parseLong(purchase.getOriginalOrderId()).contains(parsedOrderId -> parsedOrderId.equals(orderId))
                                && OptionalUtils.fold(
                                    invoiceId,
                                    invoiceIdValue -> MiscUtils.parseLong(purchase.getOrderId()).contains(parsedInvoiceId -> parsedInvoiceId.equals(invoiceIdValue)),
                                    () -> purchase.getOrderId() == null
                                )
                                && purchase.getProduct().contains(productId -> productId.equals(sku)))
                            ).findFirst(),
                            matchingEvent -> recordAndMaybeAck(matchingEvent.getKey(), sku, matchingEvent.getValue(), decodedToken, threadPool),
                            () -> FutureUtils.completedAsLeft(Error.of(
                                "Tried to consume an unknown purchase (originalOrderId=%d invoiceId=%s purchaseToken=%s free=%s)",
                                orderId,
                                invoiceId.map(String::valueOf).orElse("n/a"), consumeParams.getPurchaseToken(), invoiceId.isEmpty()
                            ).toBillingResult())
                        ), threadPool.getExecutorService()
                    );
                },
                () -> FutureUtils.completedAsLeft(Error.of(
                    "Expected a valid Privonor purchase token (purchaseToken=%s)", consumeParams.getPurchaseToken()
                ).toBillingResult())
            ), threadPool.getExecutorService()
        );
    }

    @Override
    public CompletableFuture<Optional<Either<BillingResult, List<Purchase>>>> completeBillingFlow(
        XPayments.Result result,
        OrderInfo orderInfo,
        IBundleContentResolver bundleContentResolver,
        ICreateBillingFlowResultCallback callback,
        ThreadPool threadPool
    ) {
        // Adding the invoice ID and applying the profile under stateLock keeps them ordered
        // against the listener, which removes IDs and purges the profile under the same lock.
        synchronized (stateLock) {
            PrivonorUtils.extractInvoiceIdFromResult(result).ifSome(expectedInvoiceIds::add);

            if (expectedInvoiceIdsQueryProfileArgs != null) {
                Logger.debug("[PrivonorPurchaseManagerEvents] A new expected invoice ID has been registered, applying a special events query profile..");
                eventManager.applyQueryProfile(expectedInvoiceIdsQueryProfileArgs);
            }
        }

        // No purchases come from the flow result itself; matching payment events reach
        // onExternalPurchase through the listener instead.
        return FutureUtils.completed(Optional.empty());
    }

    /**
     * Loads the partial consume tally of the auth token's user from the durable store, once; failures are logged, the result is always {@code Right}.
     */
    private CompletableFuture<Either<BillingResult, Unit>> hydrateTally(AuthToken authToken, ThreadPool threadPool) {
        // Runs on the pool's executor; the flag is checked and set under consumedEventsLock, so
        // only the first call loads and later calls complete at once.
        return FutureUtils.async(() -> {
            synchronized (consumedEventsLock) {
                if (!consumedEvents.tallyHydrated) {
                    extractUserIdFromAuthToken(authToken, jwtCache)
                        .mapRight(NonEmptyString::toString)
                        .voidFold(
                            err -> Logger.error("[PrivonorPurchaseManagerEvents] %s", err),
                            userId -> {
                                // Kept for persistTally, which saves nothing until a user ID is
                                // known.
                                consumedEvents.tallyUserId = userId;

                                var projectId = eventManager.getProjectId();
                                // Without a project ID nothing is loaded, yet the tally is still
                                // marked hydrated below.
                                if (projectId != null) {
                                    var hydratedTally = tallyStore.load(projectId, userId);
                                    // putAll merges the stored SKU sets into what the map already
                                    // holds, replacing any entry with the same event ID.
                                    consumedEvents.consumedSkusById.putAll(hydratedTally);
                                    Logger.debug("[PrivonorPurchaseManagerEvents] Hydrated %d partial consume-tally event(s) from the durable store (eventIds=%s)", hydratedTally.size(), hydratedTally.keySet());
                                }
                            }
                        );

                    // Internally there may still be errors, and they'll be printed, so just unconditionally mark this as complete
                    consumedEvents.tallyHydrated = true;
                }
            }
            return Either.rightUnit();
        }, threadPool.getExecutorService());
    }

    /**
     * Writes the partial tallies for the current project and user while holding
     * consumedEventsLock, so the saved snapshot reflects a single state of the tally; called after
     * every tally change and after queries prune gone events.
     */
    private void persistTally() {
        synchronized (consumedEventsLock) {
            // Without a user ID from hydrateTally there is no key to save under.
            if (consumedEvents.tallyUserId == null) return;

            var projectId = eventManager.getProjectId();
            if (projectId == null) return;

            // Only partial tallies are persisted: events with a pending consume call and completely consumed events are left out
            var partialTallies = consumedEvents.consumedSkusById.entrySet().stream().filter(e ->
                !consumedEvents.pendingConsumeFuturesById.containsKey(e.getKey()) && !consumedEvents.consumedIds.contains(e.getKey())
            ).collect(MapUtils.toMap());

            tallyStore.save(
                projectId,
                consumedEvents.tallyUserId,
                partialTallies
            );
            Logger.debug("[PrivonorPurchaseManagerEvents] Persisted %d incomplete consume-tally event(s) (eventIds=%s)", partialTallies.size(), partialTallies.keySet());
        }
    }

    /**
     * Tallies {@code sku} as consumed for the event, and consumes the event itself once all of its SKUs were tallied. Returns right away for events known to be completely consumed.
     */
    private CompletableFuture<Either<BillingResult, DecodedPurchaseToken>> recordAndMaybeAck(
        int eventId,
        String sku,
        NonEmptyList<Purchase> eventPurchases,
        DecodedPurchaseToken decodedToken,
        ThreadPool threadPool
    ) {
        // Set only by the call whose SKU completes the event's set; every other path returns from
        // inside the lock or falls through to an immediate Right.
        CompletableFuture<Either<Pair<BillingResult, Boolean>, Unit>> consumeFuture = null;
        synchronized (consumedEventsLock) {
            // Best effort right away for any event that was known to be completely consumed
            if (consumedEvents.consumedIds.contains(eventId)) {
                return FutureUtils.completedAsRight(decodedToken);
            }

            // Share the pending consume call of the event
            if (consumedEvents.pendingConsumeFuturesById.containsKey(eventId)) {
                // Concurrent consumes of an event whose consume call is pending wait for that call
                // and succeed or fail with it.
                var pendingFuture = consumedEvents.pendingConsumeFuturesById.get(eventId);
                return pendingFuture != null
                    ? FutureUtils.mapRight(pendingFuture, unit -> decodedToken, threadPool.getExecutorService())
                    : FutureUtils.completedAsRight(decodedToken);
            }

            // Tally the items
            var consumedSkus = consumedEvents.consumedSkusById.computeIfAbsent(eventId, k -> new HashSet<>());
            var eventSkus = eventPurchases.toList().stream().map(Purchase::getProduct).flatMap(Maybe::stream).collect(Collectors.toSet());
            // False when this SKU was already tallied, e.g. by a repeated consume of the same
            // purchase; the rollback below then keeps the SKU, since an earlier call tallied it.
            var isNewSku = consumedSkus.add(sku);

            // Once all SKUs of the event are tallied, consume the event; while the call is pending, concurrent consume calls reuse its future
            if (consumedSkus.containsAll(eventSkus)) {
                // E.g. event SKUs {a, b}: consuming a tallies {a} and returns at once, consuming b
                // tallies {a, b} and starts consumeEvent; the future is registered before the lock
                // is released so concurrent calls find it.
                var ackFuture = FutureUtils.mapLeft(eventManager.consumeEvent(eventId), Error::toBillingResult, threadPool.getExecutorService());
                consumedEvents.pendingConsumeFuturesById.put(eventId, ackFuture);

                // Auto-rollback if the ack calls fail; must only remove the new SKU
                consumeFuture = FutureUtils.mapLeft(ackFuture, left -> Pair.create(left, isNewSku), threadPool.getExecutorService());
            }
        }

        // Persist the new tallies
        persistTally();

        // Settle the tally once the consume call completes
        if (consumeFuture != null) {
            // On failure the SKU is untallied if this call added it and the pending entry is
            // dropped, so the next consume retries; on success the event moves to consumedIds and
            // its tally and pending entry are removed. Both paths persist afterwards.
            return FutureUtils.mapBoth(consumeFuture, left -> {
                synchronized (consumedEventsLock) {
                    if (left.second) {
                        var currentEventSkus = consumedEvents.consumedSkusById.get(eventId);
                        if (currentEventSkus != null) currentEventSkus.remove(sku);
                    }
                    consumedEvents.pendingConsumeFuturesById.remove(eventId);
                }
                persistTally();
                return left.first;
            }, right -> {
                synchronized (consumedEventsLock) {
                    // From now on consume returns at once for this event and query hides its
                    // purchases, until a query no longer returns the event.
                    consumedEvents.consumedIds.add(eventId);
                    consumedEvents.consumedSkusById.remove(eventId);
                    consumedEvents.pendingConsumeFuturesById.remove(eventId);
                }
                persistTally();
                Logger.debug("[PrivonorPurchaseManagerEvents] Successfully consumed a purchase event (id=%d)", eventId);
                return decodedToken;
            }, threadPool.getExecutorService());
        } else {
            // The event still has untallied SKUs, so no server call is made yet.
            return FutureUtils.completedAsRight(decodedToken);
        }
    }

    /**
     * Shares one events request among concurrent queries and consumes: the first caller under
     * stateLock builds the future, and others get the same one until it is reset.
     */
    private CompletableFuture<Either<BillingResult, QueryResultInternal>> queryImpl(ThreadPool threadPool) {
        synchronized (stateLock) {
            var currentFuture = purchasesFuture;
            if (currentFuture == null) {
                currentFuture = FutureUtils.flatMapRight(
                    FutureUtils.mapLeft(eventManager.getEvents(), Error::toBillingResult, threadPool.getExecutorService()),
                    events -> {
                        try {
                            // Maps each Payment or OrderPaid event ID to its purchases with origin
                            // EVENTS_RESTORE; events whose conversion fails are logged and left
                            // out.
                            var queryResult = new QueryResultInternal(events.stream().flatMap(e -> {
                                PrivonorEvent.Payment eventPayment;
                                if (e instanceof PrivonorEvent.Payment) {
                                    eventPayment = (PrivonorEvent.Payment) e;
                                } else if (e instanceof PrivonorEvent.OrderPaid) {
                                    eventPayment = ((PrivonorEvent.OrderPaid) e).getEvent();
                                } else {
                                    eventPayment = null;
                                }
                                if (eventPayment == null) return Stream.empty();

                                return eventPayment.toPurchases(Purchase.Origin.EVENTS_RESTORE).fold(err -> {
                                    Logger.errorD(err);
                                    return Stream.empty();
                                }, purchases -> NonEmptyList.of(purchases).map(nePurchases -> Map.entry(eventPayment.getId(), nePurchases)).stream());
                            }).collect(MapUtils.toMap()));

                            // Drop the tallies of events that are gone
                            synchronized (consumedEventsLock) {
                                var allEventIds = queryResult.purchasesByEventId.keySet();
                                // Pruning against the fresh event IDs keeps the tally from growing
                                // with events the server no longer returns.
                                consumedEvents.consumedIds.removeIf(id -> !allEventIds.contains(id));
                                consumedEvents.consumedSkusById.keySet().removeIf(id -> !allEventIds.contains(id));
                            }

                            persistTally();
                            return FutureUtils.completedAsRight(queryResult);
                        } catch (Exception e) {
                            return FutureUtils.completedAsLeft(Error.of(e, "Failed to assemble the purchases query result").toBillingResult());
                        }
                    }, threadPool.getExecutorService()
                );
                purchasesFuture = currentFuture;

                // Reset the shared future once it completes, so that the next query loads the events again
                var futureToMatch = currentFuture;
                // The reset runs on the main thread and clears the field in any case; the identity
                // check below only logs a mismatch.
                FutureUtils.ifCompleted(currentFuture, ok -> MainThreadScheduler.schedule(() -> {
                    synchronized (stateLock) {
                        if (purchasesFuture != futureToMatch) Logger.errorD("[PrivonorPurchaseManagerEvents] Wrong purchases future");
                        purchasesFuture = null;
                    }
                }), threadPool.getExecutorService());
            }
            return currentFuture;
        }
    }

    /**
     * Non-empty purchase lists keyed by payment event ID, as used by both query and consume.
     */
    private static final class QueryResultInternal {
        public final Map<Integer, NonEmptyList<Purchase>> purchasesByEventId;

        public QueryResultInternal(Map<Integer, NonEmptyList<Purchase>> purchasesByEventId) {
            this.purchasesByEventId = purchasesByEventId;
        }
    }

    /**
     * Pairs an Privonor token with its original order ID once both are known to be present.
     */
    private static final class DecodedTokenWithOriginalOrderId {
        public final DecodedPurchaseTokenPrivonor decodedToken;
        public final long originalOrderId;

        public DecodedTokenWithOriginalOrderId(DecodedPurchaseTokenPrivonor decodedToken, long originalOrderId) {
            this.decodedToken = decodedToken;
            this.originalOrderId = originalOrderId;
        }
    }
}
