/*
 * What the tests share: a fresh stand-in store server per test with privonor.server pointed at it,
 * a user's auth token, an executor, and waiting on futures and on the main thread.
 */
package com.privonor.android.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.privonor.stub.StoreServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
    static final String USER = "user-1";

    final ExecutorService executor = Executors.newFixedThreadPool(4);
    final ThreadPool threadPool = new ThreadPool(executor);
    final ProjectId projectId = new ProjectId(42);
    final PrivonorApiAnalytics analytics = new PrivonorApiAnalytics("test", "1");
    final AuthToken token = token(USER);
    final AsyncRetryScheduler.RetryPolicy retryPolicy = new AsyncRetryScheduler.RetryPolicy(2, 10);
    StoreServer server;

    @Before
    public void startServer() {
        server = StoreServer.start();
        System.setProperty("privonor.server", server.url());
    }

    @After
    public void stopServer() {
        server.stop();
        executor.shutdownNow();
        System.clearProperty("privonor.server");
    }

    /** An unsigned JWT whose "sub" is the user ID. */
    static AuthToken token(String user) {
        final Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        return new AuthToken(new JWT(base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(("{\"sub\":\"" + user + "\"}").getBytes(StandardCharsets.UTF_8)) + "."));
    }

    static <T> T get(CompletableFuture<T> future) throws Exception {
        return future.get(20, TimeUnit.SECONDS);
    }

    static <L, R> R right(Either<L, R> either) {
        return either.fold(left -> { throw new AssertionError("Left: " + left); }, value -> value);
    }

    static <L, R> L left(Either<L, R> either) {
        return either.fold(value -> value, value -> { throw new AssertionError("Right: " + value); });
    }

    /** Runs what was posted to the main thread until the condition holds, for up to 10 seconds. */
    static void idleMainUntil(BooleanSupplier condition) throws InterruptedException {
        until(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return condition.getAsBoolean();
        });
    }

    /** Waits until the condition holds, for up to 10 seconds. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        final long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("Condition not met in time");
            Thread.sleep(5);
        }
    }

    /**
     * Plays the checkout, which the stand-in doesn't rebuild: pays the priced order with the invoice
     * ID, grants its item and adds the payment event.
     */
    JSONObject pay(long orderId, long invoiceId) throws Exception {
        final StoreServer.Order order = server.order(orderId);
        order.status = "done";
        order.invoiceId = invoiceId;
        server.grant(order.user, order.sku, 1);
        return server.addEvent(order.user, new JSONObject().put("type", "payment").put("order_id", orderId)
                .put("invoice_id", invoiceId).put("items", new JSONArray().put(new JSONObject().put("sku", order.sku).put("quantity", 1))));
    }
}
