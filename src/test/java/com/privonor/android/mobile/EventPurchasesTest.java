// Jobs 12-14: purchases from the event feed through PrivonorPurchaseManagerEvents against the stand-in.
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.privonor.android.payments.XPayments;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;

public class EventPurchasesTest extends StandInTest {
    /**
     * Gathers every purchase handed to the live callback; a copy-on-write list, since the callback
     * and the test may run on different threads.
     */
    final List<Purchase> live = new CopyOnWriteArrayList<>();
    /**
     * Set once any live callback runs off the main looper, so one stray call is enough to fail the
     * test.
     */
    volatile boolean offMain;
    AppContext app;

    @Before
    public void setUp() {
        app = new AppContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void queryRestoresPaymentAndOrderPaidEvents() throws Exception {
        var m = manager(events(), null, false);
        // Both orders are created with amount 0; only the shield is paid, with invoice 555.
        long sword = order("sword"), shield = order("shield");
        pay(shield, 555);
        server.addEvent(USER, new JSONObject().put("type", "level_up"));
        server.addEvent(USER, payment(77, 7L, "potion", "")); // an item without SKU: the event is left out
        // The level_up event gives no purchase; the unpaid sword shows a null invoice (order ID),
        // the shield invoice 555.
        assertEquals(Set.of("sword/" + sword + "/null", "shield/" + shield + "/555"), d(query(m)));
        // Consuming the only SKU of the sword's event consumes that event on the server.
        right(get(consume(m, find(query(m), "sword").getPurchaseToken())));
        assertEquals(1, server.requestCount("/events/1/consume"));
        assertEquals(Set.of("shield/" + shield + "/555"), d(query(m))); // the loaded events still hold it
        // Runs the posted reset, so the next query reloads events from the server.
        idle();
        assertEquals(Set.of("shield/" + shield + "/555"), d(query(m)));
    }

    @Test
    public void consumeTalliesSkusAndConsumesTheEventWithTheLast() throws Exception {
        // One payment event, order 900 with invoice 77, holding two SKUs.
        server.addEvent(USER, payment(900, 77L, "sword", "potion"));
        var m = manager(events(), null, false);
        // Consuming one of two SKUs only records it locally, in the consumed tally under event 1,
        // with no request to the server.
        right(get(consume(m, find(query(m), "sword").getPurchaseToken())));
        assertEquals(0, server.requestCount("/consume"));
        var tally = ConsumedTallyStore.of(app);
        // The tally is kept per project and per user, so another user or project 43 sees nothing.
        assertEquals(Map.of(1, Set.of("sword")), tally.load(projectId, USER));
        assertEquals(Map.of(), tally.load(projectId, "user-2"));
        assertEquals(Map.of(), tally.load(new ProjectId(43), USER));

        // A fresh manager reads the same tally, so the consumed sword stays hidden.
        var m2 = manager(events(), null, false);
        var rest = query(m2);
        assertEquals(Set.of("potion/900/77"), d(rest));
        // Consuming the event's last SKU consumes the event itself on the server.
        right(get(consume(m2, rest.get(0).getPurchaseToken())));
        assertEquals(1, server.requestCount("/events/1/consume"));
        idle();
        assertEquals(Set.of(), d(query(m2)));
        // Once the event is consumed its tally entry is dropped.
        assertEquals(Map.of(), tally.load(projectId, USER));
    }

    @Test
    public void liveFlowForwardsTheAwaitedPaymentOnMainAndPurgesTheProfile() throws Exception {
        var e = events();
        // Runs the live flow with a polling profile and free purchase handling on.
        var m = manager(e, new PrivonorEventManager.QueryProfile(20), true);
        long sword = order("sword"), shield = order("shield");
        // A payment event with an empty item list must be skipped without stopping the flow.
        server.addEvent(USER, new JSONObject().put("type", "payment").put("items", new JSONArray())); // mangled
        server.addEvent(USER, new JSONObject().put("type", "level_up"));
        pay(shield, 555);
        // Completing with invoice 555 answers empty at once; the purchases arrive later through
        // the callback.
        assertEquals(Optional.empty(), get(complete(m, 555)));
        // Both the free sword and the paid shield are forwarded.
        idleMainUntil(() -> live.size() == 2);
        assertEquals(Set.of("sword/" + sword + "/null", "shield/" + shield + "/555"), d(live));
        // Every callback ran on the main looper.
        assertFalse(offMain);
        assertPollingStopped();
        // Reads the feed back through the event manager to check which event IDs remain after the
        // flow.
        assertEquals(List.of(1, 3, 4), right(get(e.getEvents())).stream().map(PrivonorEvent::getId).collect(Collectors.toList()));
    }

    @Test
    public void eventsParseByType() throws Exception {
        var p = (PrivonorEvent.Payment) PrivonorEvent.parse(payment(5, 9L, "sword", "potion").put("id", 3));
        // The payment's invoice is taken from invoice_id.
        assertEquals(Optional.of(9L), p.getInvoiceId());
        // One purchase per item, each with order 5 and invoice 9.
        assertEquals(Set.of("sword/5/9", "potion/5/9"), d(right(p.toPurchases(Purchase.Origin.LIVE))));

        // An order_paid event wraps a payment; getEvent gives it with the outer ID 4.
        var paid = ((PrivonorEvent.OrderPaid) PrivonorEvent.parse(payment(6, null, "sword").put("type", "order_paid").put("id", 4))).getEvent();
        assertEquals(4, paid.getId());
        assertEquals(Set.of("sword/6/null"), d(right(paid.toPurchases(Purchase.Origin.LIVE))));

        // A payment without items and an order_paid with only order_id both parse as mangled.
        assertTrue(PrivonorEvent.parse(new JSONObject().put("type", "payment").put("items", new JSONArray())) instanceof PrivonorEvent.PaymentMangled);
        assertTrue(PrivonorEvent.parse(new JSONObject().put("type", "order_paid").put("order_id", 1)) instanceof PrivonorEvent.PaymentMangled);
        // An unknown type such as refund parses to the plain base event.
        assertEquals(PrivonorEvent.class, PrivonorEvent.parse(payment(1, 1L, "sword").put("type", "refund")).getClass());
        // An item with an empty SKU makes the whole event fail to convert.
        left(((PrivonorEvent.Payment) PrivonorEvent.parse(payment(7, null, "sword", ""))).toPurchases(Purchase.Origin.LIVE));
    }

    @Test
    public void concurrentConsumesShareOneEventConsume() throws Exception {
        server.addEvent(USER, payment(900, 77L, "sword"));
        var m = manager(events(), null, false);
        var pt = query(m).get(0).getPurchaseToken();
        var pool = (ThreadPoolExecutor) executor;
        CompletableFuture<Either<BillingResult, DecodedPurchaseToken>> a, b;
        // Holding the server's lock keeps its handler thread from answering until the block ends.
        synchronized (server) { // holds the stand-in's answers
            a = consume(m, pt);
            // Waits until the handler thread is blocked, i.e. a's request has reached the server.
            until(() -> Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(t -> t.getName().equals("store-stub") && t.getState() == Thread.State.BLOCKED));
            // Issued while a's consume is still pending on the server.
            b = consume(m, pt);
            until(() -> pool.getActiveCount() == 1 && pool.getQueue().isEmpty()); // only a's consume call waits
        }
        right(get(a));
        right(get(b));
        // Both callers succeed while the server sees a single consume request.
        assertEquals(1, server.requestCount("/consume"));
    }

    @Test
    public void failedEventConsumeRollsBackAndBadTokensAreLeft() throws Exception {
        server.addEvent(USER, payment(900, 77L, "sword", "potion"));
        var e = events();
        var m = manager(e, null, false);
        var purchases = query(m);
        right(get(consume(m, find(purchases, "sword").getPurchaseToken())));
        // Without a token the event consume for the last SKU fails.
        e.updateAuthToken(null);
        left(get(consume(m, find(purchases, "potion").getPurchaseToken())));
        e.updateAuthToken(token);
        idle();
        // After the failure the potion is still listed, so its local mark was rolled back.
        assertEquals(Set.of("potion/900/77"), d(query(m)));
        // The tally keeps only the earlier sword consume.
        assertEquals(Map.of(1, Set.of("sword")), ConsumedTallyStore.of(app).load(projectId, USER));

        // A token without an order is rejected.
        left(get(consume(m, "{\"sku\":\"potion\"}")));
        // An order ID that matches no loaded event (901) is rejected.
        left(get(consume(m, "{\"sku\":\"potion\",\"order_id\":901,\"invoice_id\":77}")));
        left(get(consume(m, "{\"sku\":\"potion\",\"order_id\":900}"))); // no invoice: a free purchase of that order
        // None of the rejected tokens reached the server.
        assertEquals(0, server.requestCount("/consume"));
        // The real potion token still works after the rejected ones.
        right(get(consume(m, find(purchases, "potion").getPurchaseToken())));
        assertEquals(1, server.requestCount("/events/1/consume"));
    }

    @Test
    public void profileStaysUntilEveryAwaitedInvoiceArrives() throws Exception {
        var m = manager(events(), new PrivonorEventManager.QueryProfile(20), false);
        long o7 = order("shield"), o8 = order("shield"), o9 = order("shield");
        order("sword"); // free, not forwarded without free purchase handling
        pay(o9, 9); // not awaited
        // Invoices 7 and 8 are awaited; the manager polls until both arrive.
        complete(m, 7);
        complete(m, 8);
        // Paying the first awaited invoice forwards one purchase but must not end polling.
        pay(o7, 7);
        idleMainUntil(() -> live.size() == 1);
        int polls = server.requestCount("/events");
        idleMainUntil(() -> server.requestCount("/events") > polls + 1); // still polling for invoice 8
        pay(o8, 8);
        // The second awaited invoice arrives, so polling may now stop.
        idleMainUntil(() -> live.size() == 2);
        assertPollingStopped();
        // Invoice 9 and the free sword order were never forwarded.
        assertEquals(Set.of("shield/" + o7 + "/7", "shield/" + o8 + "/8"), d(live));
    }

    /**
     * Each call makes a fresh event manager with the shared token, so no loaded events carry over.
     */
    PrivonorEventManager events() {
        var e = new PrivonorEventManager(projectId, analytics, executor);
        e.updateAuthToken(token);
        return e;
    }

    PrivonorPurchaseManagerEvents manager(PrivonorEventManager e, PrivonorEventManager.QueryProfile profile, boolean free) {
        return new PrivonorPurchaseManagerEvents(new Config.Integration.Privonor.Events(profile, free), e, app, new JWTCache(), r -> {
            // Any call off the main looper sets offMain and leaves it set.
            offMain |= !Looper.getMainLooper().isCurrentThread();
            // right() fails the test if the live flow delivers an error.
            live.addAll(right(r));
        });
    }

    /**
     * Creates an order of amount 0 through the store API and returns its order ID.
     */
    long order(String sku) throws Exception {
        var store = new PrivonorStoreManager(projectId, analytics, 60_000L);
        store.updateAuthToken(token);
        return right(get(store.createOrderBySkuAsync(sku, null, 0, "USD", executor))).getOrderId();
    }

    /** Queries; the shared events future stays until idle() runs its reset, which this waits to be posted. */
    List<Purchase> query(PrivonorPurchaseManagerEvents m) throws Exception {
        var purchases = right(get(m.query(token, new QueryPurchasesParams("inapp"), retryPolicy, threadPool, null))).getPurchases();
        until(() -> !shadowOf(Looper.getMainLooper()).isIdle());
        return purchases;
    }

    CompletableFuture<Either<BillingResult, DecodedPurchaseToken>> consume(PrivonorPurchaseManagerEvents m, String t) {
        // The token is decoded here first; right() fails the test if it can't be decoded.
        return m.consume(token, new ConsumeParams(t), right(DecodedPurchaseToken.decode(t)), retryPolicy, threadPool, null);
    }

    CompletableFuture<Optional<Either<BillingResult, List<Purchase>>>> complete(PrivonorPurchaseManagerEvents m, long invoiceId) {
        // The checkout result carries the invoice as text, as the checkout would.
        return m.completeBillingFlow(new XPayments.Result(String.valueOf(invoiceId)), null, null, null, threadPool);
    }

    /**
     * Sleeps 200 ms and checks that no new /events request came in meanwhile.
     */
    void assertPollingStopped() throws Exception {
        int polls = server.requestCount("/events");
        Thread.sleep(200);
        assertEquals(polls, server.requestCount("/events"));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * putOpt drops a null invoice, so the event then has no invoice_id key at all.
     */
    static JSONObject payment(long orderId, Long invoiceId, String... skus) throws Exception {
        var items = new JSONArray();
        for (String sku : skus) items.put(new JSONObject().put("sku", sku).put("quantity", 1));
        return new JSONObject().put("type", "payment").put("order_id", orderId).putOpt("invoice_id", invoiceId).put("items", items);
    }

    static Purchase find(List<Purchase> purchases, String sku) {
        // Throws when no purchase is for that SKU, failing the test.
        return purchases.stream().filter(p -> p.getProduct().contains(sku::equals)).findFirst().orElseThrow();
    }

    /**
     * Renders each purchase as product/original order ID/order ID, e.g. "shield/12/555"; a set, so
     * the order of purchases doesn't matter.
     */
    static Set<String> d(List<Purchase> purchases) {
        return purchases.stream().map(p -> p.getProduct().orElse("") + "/" + p.getOriginalOrderId() + "/" + p.getOrderId())
                .collect(Collectors.toSet());
    }
}
