// Jobs 7-11: PrivonorPurchaseManagerInventory over PrivonorInventoryManager against the stand-in server.
package com.privonor.android.mobile;

import static org.junit.Assert.*;

import com.privonor.android.payments.XPayments;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

public class InventoryPurchasesTest extends StandInTest {
    /**
     * The inventory path whose requests the tests count.
     */
    static final String INV = "user/inventory/items";

    /**
     * perPage sets the page size, collapse whether units merge into one purchase, and cb may stop
     * paging.
     */
    PrivonorPurchaseManagerInventory mgr(int perPage, boolean collapse,
            PrivonorPurchaseManagerInventory.ICheckIfInterruptedCallback cb) {
        return new PrivonorPurchaseManagerInventory(perPage, collapse, cb,
                new PrivonorInventoryManager(projectId, analytics), new JWTCache());
    }

    PrivonorPurchaseManagerInventory mgr(int perPage, boolean collapse) {
        // Never interrupts paging.
        return mgr(perPage, collapse, (o, l, s) -> false);
    }

    /**
     * Passing a null policy runs a single attempt with no retries.
     */
    Either<BillingResult, PrivonorPurchaseManager.QueryResult> query(PrivonorPurchaseManagerInventory m,
            AuthToken t, String type, AsyncRetryScheduler.RetryPolicy policy) throws Exception {
        return get(m.query(t, new QueryPurchasesParams(type), policy, threadPool, null));
    }

    List<Purchase> query(PrivonorPurchaseManagerInventory m, AuthToken t, String type) throws Exception {
        return right(query(m, t, type, retryPolicy)).getPurchases();
    }

    static DecodedPurchaseTokenPrivonor dec(Purchase p) {
        return right(DecodedPurchaseToken.decode(p.getPurchaseToken())).asPrivonor().get();
    }

    /**
     * Renders each purchase as SKU, "x" and the token's quantity, e.g. "potionx2".
     */
    static String skus(List<Purchase> ps) {
        return ps.stream().map(p -> p.getProduct().orElse("") + "x" + dec(p).getQuantity())
                .collect(Collectors.toList()).toString();
    }

    static List<String> ids(List<Purchase> ps) {
        return ps.stream().map(Purchase::getOriginalOrderId).collect(Collectors.toList());
    }

    /**
     * The 64-bit hash is masked to its low 31 bits, so the ID is never negative.
     */
    static long madeUpId(String key) {
        return HashUtils.computeStableHash64(key) & 0x7fffffffL;
    }

    /**
     * A one-unit sword token with the given order and invoice IDs.
     */
    static DecodedPurchaseTokenPrivonor sword(long orderId, Long invoiceId) {
        return new DecodedPurchaseTokenPrivonor(NonEmptyString.of("sword").get(), 1, orderId, invoiceId);
    }

    @Test
    public void restoresOwnedItemsOverPagesOnePerUnitWithStableIds() throws Exception {
        server.grant(USER, "sword", 2);
        server.grant(USER, "potion", 1);
        server.grant(USER, "day_pass", 1);
        server.grant(USER, "shield", 1);
        server.grant(USER, "starter_pack", 1); // one more sword, 100 gold
        final PrivonorPurchaseManagerInventory m = mgr(2, false);
        final List<Purchase> ps = query(m, token, "inapp");
        // Each owned unit becomes its own purchase, and day_pass gives none among inapp purchases.
        assertEquals("[swordx1, swordx1, swordx1, potionx1, shieldx1]", skus(ps));
        // With two items per page the inventory is read in three requests.
        assertEquals(3, server.requestCount(INV));
        // Every unit gets a distinct ID.
        assertEquals(5, new HashSet<>(ids(ps)).size());
        // Restored purchases use the same made-up value for original and order ID.
        ps.forEach(p -> assertEquals(p.getOriginalOrderId(), p.getOrderId()));
        // A second query yields the same IDs, so they are stable.
        assertEquals(ids(ps), ids(query(m, token, "inapp")));
    }

    @Test
    public void restoresOnePurchasePerPositiveCurrencyBalance() throws Exception {
        server.grant(USER, "starter_pack", 1);
        // The starter pack's 100 gold restores as one currency purchase of quantity 100.
        assertEquals("[goldx100]", skus(query(mgr(50, false), token, "virtual_currency")));
    }

    @Test
    public void consumeShrinksInventoryByTokenQuantity() throws Exception {
        server.grant(USER, "sword", 3);
        server.grant(USER, "potion", 2);
        final PrivonorPurchaseManagerInventory m = mgr(50, true);
        final Purchase sword = query(m, token, "inapp").get(0);
        final DecodedPurchaseToken decoded = right(DecodedPurchaseToken.decode(sword.getPurchaseToken()));
        final ConsumeParams params = new ConsumeParams(sword.getPurchaseToken());
        // A successful consume answers with the very token object passed in.
        assertSame(decoded, right(get(m.consume(token, params, decoded, retryPolicy, threadPool, null))));
        // With collapse on, the sword token carries quantity 3, so one consume removes all three.
        assertEquals("[potionx2]", skus(query(m, token, "inapp")));
        // Consuming the same token again fails, since nothing is left to remove.
        left(get(m.consume(token, params, decoded, retryPolicy, threadPool, null)));
        // A token without an order consumes one unit.
        right(get(m.consume(token, new ConsumeParams("{\"sku\":\"potion\"}"),
                new DecodedPurchaseToken(NonEmptyString.of("potion").get()), retryPolicy, threadPool, null)));
        assertEquals("[potionx1]", skus(query(m, token, "inapp")));
        // A restored currency purchase debits the balance.
        server.grant(USER, "gold", 123);
        final Purchase gold = query(m, token, "virtual_currency").get(0);
        right(get(m.consume(token, new ConsumeParams(gold.getPurchaseToken()),
                right(DecodedPurchaseToken.decode(gold.getPurchaseToken())), retryPolicy, threadPool, null)));
        // The gold purchase carries the whole balance of 123, so one consume empties it.
        assertEquals("[]", skus(query(m, token, "virtual_currency")));
    }

    @Test
    public void completeBillingFlowResolvesBundleAndReturnsCallbackResult() throws Exception {
        final PrivonorPurchaseManagerInventory m = mgr(50, false);
        final OrderInfo order = new OrderInfo(NonEmptyString.of("starter_pack").get(), 7);
        final ProductDetails.BundleDetails bundle = new ProductDetails.BundleDetails(Map.of("sword", 1L, "gold", 100L));
        final List<Object> seen = new ArrayList<>();
        final Either<BillingResult, List<Purchase>> built = Either.right(Collections.emptyList());
        final PrivonorPurchaseManager.IBundleContentResolver resolver = sku -> {
            seen.add(sku.getString());
            return CompletableFuture.completedFuture(Maybe.of(bundle));
        };
        final PrivonorPurchaseManager.ICreateBillingFlowResultCallback cb = (info, invoiceId, details) -> {
            seen.addAll(List.of(info, invoiceId, details.orElse(null)));
            return built;
        };
        // The callback's own result is passed back unchanged.
        assertSame(built, get(m.completeBillingFlow(new XPayments.Result("900"), order, resolver, cb, threadPool)).get());
        // The resolver sees the SKU first, then the callback gets the order, invoice 900 parsed as
        // a number, and the bundle.
        assertEquals(List.of("starter_pack", order, 900L, bundle), seen);
        // A missing or non-numeric invoice ends in Left before the resolver or callback is
        // reached, so seen stays at 4.
        for (String invoice : new String[] {null, "abc"}) {
            left(get(m.completeBillingFlow(new XPayments.Result(invoice), order, resolver, cb, threadPool)).get());
        }
        assertEquals(4, seen.size());
        // An exception thrown by the callback becomes a Left rather than escaping.
        left(get(m.completeBillingFlow(new XPayments.Result("900"), order, resolver,
                (info, invoiceId, details) -> { throw new IllegalStateException(); }, threadPool)).get());
    }

    @Test
    public void tellsRestoredMadeUpIdsFromPaymentEventIds() throws Exception {
        server.grant(USER, "sword", 1);
        final PrivonorPurchaseManagerInventory m = mgr(50, false);
        // A restored purchase is recognized by its made-up ID for this user.
        assertTrue(m.isRestoredWithMadeUpOrderId(token, dec(query(m, token, "inapp").get(0))));
        // Order and invoice IDs equal, so only the hash check can reject it.
        final Purchase paid = right(((PrivonorEvent.Payment) PrivonorEvent.parse(new JSONObject(
                "{\"id\":1,\"type\":\"payment\",\"order_id\":5,\"invoice_id\":5,\"items\":[{\"sku\":\"sword\"}]}")))
                .toPurchases(Purchase.Origin.LIVE)).get(0);
        // Order and invoice IDs 5 match, yet 5 isn't a hash for this user's sword.
        assertFalse(m.isRestoredWithMadeUpOrderId(token, dec(paid)));
    }

    @Test
    public void splitsUnitsBelowCapOfHundredAndCollapsesAtCapOrWhenAsked() throws Exception {
        server.grant(USER, "sword", 100);
        server.grant(USER, "potion", 99);
        final PrivonorPurchaseManagerInventory split = mgr(50, false);
        final List<Purchase> ps = query(split, token, "inapp");
        // 100 swords reach the cap and collapse into one purchase; 99 potions split into 99 single
        // units.
        assertEquals("[swordx100, " + String.join(", ", Collections.nCopies(99, "potionx1")) + "]", skus(ps));
        // One sword purchase plus 99 potions gives 100 distinct IDs.
        assertEquals(100, new HashSet<>(ids(ps)).size());
        // Every one of them, split or collapsed, carries a made-up ID.
        ps.forEach(p -> assertTrue(split.isRestoredWithMadeUpOrderId(token, dec(p))));
        final List<Purchase> collapsed = query(mgr(50, true), token, "inapp");
        assertEquals("[swordx100, potionx99]", skus(collapsed));
        // The collapsed potion keeps the ID of the first split potion unit.
        assertEquals(ps.get(1).getOriginalOrderId(), collapsed.get(1).getOriginalOrderId());
    }

    @Test
    public void itemListedWithZeroQuantityGivesNoPurchaseInEitherMode() throws Exception {
        // A separate loopback server answers every request with one sword of quantity 0.
        final HttpServer zero = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        zero.createContext("/", exchange -> {
            final byte[] body = "{\"items\":[{\"sku\":\"sword\",\"type\":\"virtual_good\",\"virtual_item_type\":\"consumable\",\"quantity\":0}]}"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        zero.start();
        // Points the library at that server for this test.
        System.setProperty("privonor.server", "http://127.0.0.1:" + zero.getAddress().getPort());
        try {
            assertEquals(Collections.emptyList(), query(mgr(50, false), token, "inapp"));
            assertEquals(Collections.emptyList(), query(mgr(50, true), token, "inapp"));
        } finally {
            zero.stop(0);
        }
    }

    @Test
    public void madeUpIdsAreKeyedByProjectUserSkuAndSeed() throws Exception {
        server.grant(USER, "sword", 1);
        server.grant("user-2", "sword", 1);
        final PrivonorPurchaseManagerInventory m = mgr(50, false);
        final Purchase mine = query(m, token, "inapp").get(0);
        final Purchase theirs = query(m, token("user-2"), "inapp").get(0);
        // The key joins project 42, user, SKU and seed 0.
        assertEquals(String.valueOf(madeUpId("42:user-1:sword:0")), mine.getOriginalOrderId());
        assertNotEquals(mine.getOriginalOrderId(), theirs.getOriginalOrderId());
        // A made-up ID is accepted only for the user it was made for.
        assertTrue(m.isRestoredWithMadeUpOrderId(token("user-2"), dec(theirs)));
        assertFalse(m.isRestoredWithMadeUpOrderId(token, dec(theirs)));
        final long id = madeUpId("42:user-1:sword:0");
        // An invoice differing from the order ID is rejected.
        assertFalse(m.isRestoredWithMadeUpOrderId(token, sword(id, id + 1)));
        // A missing invoice is rejected.
        assertFalse(m.isRestoredWithMadeUpOrderId(token, sword(id, null)));
        // IDs made from the bare SKU match too, for seeds 0-99.
        assertTrue(m.isRestoredWithMadeUpOrderId(token, sword(madeUpId("sword:99"), madeUpId("sword:99"))));
        // Seed 100 is past the range, so its ID is rejected.
        assertFalse(m.isRestoredWithMadeUpOrderId(token, sword(madeUpId("sword:100"), madeUpId("sword:100"))));
    }

    @Test
    public void pageSizeIsClampedAndInterruptStopsPaging() throws Exception {
        server.grant(USER, "sword", 1);
        server.grant(USER, "potion", 1);
        final List<Integer> limits = new ArrayList<>();
        // The callback records the limit it sees and never interrupts; 200 is clamped to 50, and
        // one page holds both items.
        query(mgr(200, false, (o, l, s) -> limits.add(l) && false), token, "inapp");
        assertEquals(List.of(50), limits);
        assertEquals(1, server.requestCount(INV));
        // With one item per page, interrupting once the offset reaches 1 stops after the first
        // page, raising the request count by one.
        assertEquals("[swordx1]", skus(query(mgr(1, false, (o, l, s) -> o >= 1), token, "inapp")));
        assertEquals(2, server.requestCount(INV));
    }

    @Test
    public void failedPageFailsTheAttemptAndRetryPagesAfresh() throws Exception {
        server.grant(USER, "sword", 1);
        server.grant(USER, "potion", 1);
        server.grant(USER, "shield", 1);
        final String live = server.url();
        final AtomicBoolean breakPage1 = new AtomicBoolean(true);
        final PrivonorPurchaseManagerInventory m = mgr(1, false, (o, l, s) -> {
            // The first check at offset 1 points the library at a closed port, so that page fails;
            // later checks restore the server.
            System.setProperty("privonor.server", o == 1 && breakPage1.getAndSet(false) ? "http://127.0.0.1:1" : live);
            return false;
        });
        // Without a retry policy the failed page fails the whole query.
        left(query(m, token, "inapp", null));
        // Only the first page reached the server.
        assertEquals(1, server.requestCount(INV));
        breakPage1.set(true);
        // The retry pages again from the start, so all three items come back once, with no
        // duplicates.
        assertEquals("[swordx1, potionx1, shieldx1]", skus(right(query(m, token, "inapp", retryPolicy)).getPurchases()));
    }

    @Test
    public void currencyBalanceSkipsZeroAndIsClampedToInt() throws Exception {
        final PrivonorPurchaseManagerInventory m = mgr(50, false);
        server.grant(USER, "gold", 0);
        // A zero balance gives no purchase.
        assertEquals("[]", skus(query(m, token, "virtual_currency")));
        server.grant(USER, "gold", 3_000_000_000L);
        // A balance of 3,000,000,000 is clamped to Integer.MAX_VALUE, 2147483647.
        assertEquals("[goldx2147483647]", skus(query(m, token, "virtual_currency")));
    }
}
