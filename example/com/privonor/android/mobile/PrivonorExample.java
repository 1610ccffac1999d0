/*
 * The library's example, run under Robolectric against the stand-in store server in stubs/:
 * `mvn -B test -Dtest=PrivonorExample`. It lists the catalog, orders a free item, restores it
 * from the inventory and consumes it, printing each result.
 */
package com.privonor.android.mobile;

import com.privonor.stub.StoreServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class PrivonorExample {
    @Test
    public void run() throws Exception {
        // Starts the stub store server first, since its URL is needed on the next line.
        final StoreServer server = StoreServer.start();
        // Publishes the stub server's URL as the system property privonor.server before any
        // manager is built.
        System.setProperty("privonor.server", server.url());
        // These four threads run every asynchronous step and mapping in the example; the pool is
        // shut down once all the blocking calls have returned.
        final ExecutorService executor = Executors.newFixedThreadPool(4);
        final ThreadPool threadPool = new ThreadPool(executor);
        final ProjectId projectId = new ProjectId(42);
        final PrivonorApiAnalytics analytics = new PrivonorApiAnalytics("example", "1.0");
        // An unsigned JWT whose "sub" is the user ID.
        final Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        // Header and payload are base64url without padding, joined by dots; the trailing dot
        // leaves the signature part empty, giving the form header.payload. with nothing after it.
        final AuthToken authToken = new AuthToken(new JWT(
                base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                        + base64.encodeToString("{\"sub\":\"example-user\"}".getBytes(StandardCharsets.UTF_8)) + "."));
        // A retried call here runs at most three times, waiting 100 ms between attempts.
        final AsyncRetryScheduler.RetryPolicy retryPolicy = new AsyncRetryScheduler.RetryPolicy(3, 100);

        final PrivonorStoreManager store = new PrivonorStoreManager(projectId, analytics, 60_000L);
        // The token is set before the catalog and order calls that follow.
        store.updateAuthToken(authToken);
        // get() blocks the test thread until the query completes; voidFold then prints the error
        // on a Left or every item on a Right.
        store.queryVirtualItemsAsync(50, 0, null, "en", null, null, null, false, executor).get().voidFold(
                error -> System.out.println("Catalog: " + error),
                items -> items.getItems().forEach(item -> System.out.println("Catalog item: " + item)));
        // The order result is printed as the whole Either, so a failure shows as Left(...) and a
        // success as Right(...).
        System.out.println("New order: " + store.createOrderBySkuAsync("sword", null, 0, "USD", executor).get());

        // Builds the inventory-backed purchase manager with its own inventory manager and a fresh
        // JWTCache.
        final PrivonorPurchaseManagerInventory purchases = new PrivonorPurchaseManagerInventory(
                50, false, (offset, limit, log) -> false, new PrivonorInventoryManager(projectId, analytics), new JWTCache());
        // Blocks until the restore finishes; the result is a BillingResult on the Left or a
        // QueryResult on the Right.
        final Either<BillingResult, PrivonorPurchaseManager.QueryResult> restored = purchases.query(
                authToken, new QueryPurchasesParams("inapp"), retryPolicy, threadPool, null).get();
        // On success only the purchase list is printed; on failure the BillingResult is printed as
        // it is.
        System.out.println("Restored: " + restored.mapRight(PrivonorPurchaseManager.QueryResult::getPurchases));

        // A failed restore consumes nothing. Each restored purchase is consumed in turn, because
        // join() blocks until its consume finishes.
        restored.voidFold(error -> { }, result -> result.getPurchases().forEach(purchase -> {
            final String token = purchase.getPurchaseToken();
            // A token that doesn't decode prints its Error. Otherwise the consume result is mapped
            // to the purchase's SKU, so a success prints Right(<sku>).
            System.out.println("Consumed: " + DecodedPurchaseToken.decode(token).fold(
                    error -> error,
                    decoded -> purchases.consume(authToken, new ConsumeParams(token), decoded, retryPolicy, threadPool, null).join()
                            .mapRight(DecodedPurchaseToken::getSkuNe)));
        }));
        // Runs only after every blocking call above has returned, so no queued work is cut off.
        executor.shutdown();
        server.stop();
    }
}
