/*
 * Defines the contract a purchase backend fulfils: querying the user's purchases, consuming one by
 * its decoded token and finishing a billing flow started through XPayments. Callers get
 * asynchronous Either results with a BillingResult on the left, and the two nested interfaces let
 * completeBillingFlow resolve bundle contents and hand the order back to the caller to build its
 * result.
 */
package com.privonor.android.mobile;

import com.privonor.android.payments.XPayments;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * Abstraction over querying/consuming purchases and completing the billing flow.
 */
abstract class PrivonorPurchaseManager {
    /**
     * Immutable wrapper around the purchases a query returned; the list is held as given, not
     * copied.
     */
    static final class QueryResult {
        private final List<Purchase> purchases;

        QueryResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        List<Purchase> getPurchases() {
            return purchases;
        }
    }

    /** Resolves the contents of a bundle when completing the billing flow. */
    interface IBundleContentResolver {
        CompletableFuture<Maybe<ProductDetails.BundleDetails>> resolveBundleContentsAsync(NonEmptyString bundleSKU);
    }

    /** See {@link #completeBillingFlow}. */
    interface ICreateBillingFlowResultCallback {
        Either<BillingResult, List<Purchase>> onCreateBillingFlowResult(
            OrderInfo orderInfo,
            long orderId,
            Maybe<ProductDetails.BundleDetails> resultingBundleDetails
        );
    }

    /** The Privonor user ID is taken from the "sub" field of the auth token. */
    static Either<Error, NonEmptyString> extractUserIdFromAuthToken(AuthToken authToken, JWTCache jwtCache) {
        // Decodes the token through jwtCache, then reads "sub"; a decode failure passes through as
        // Left, and since optString gives an empty string for a missing claim, that case falls to
        // the supplied error.
        return authToken.getValue().decode(jwtCache).flatMapRight(jwt -> NonEmptyString.of(
            jwt.getJson().optString("sub"),
            () -> Error.of("Couldn't extract user ID from auth token")
        ));
    }

    public abstract boolean isRestoredWithMadeUpOrderId(AuthToken authToken, DecodedPurchaseTokenPrivonor purchaseToken);

    public abstract CompletableFuture<Either<BillingResult, QueryResult>> query(
        AuthToken authToken,
        QueryPurchasesParams queryParams,
        AsyncRetryScheduler.RetryPolicy retryPolicy,
        ThreadPool threadPool,
        Consumer<StartStopWatch> onServerHit
    );

    public abstract CompletableFuture<Either<BillingResult, DecodedPurchaseToken>> consume(
        AuthToken authToken,
        ConsumeParams consumeParams,
        DecodedPurchaseToken decodedToken,
        AsyncRetryScheduler.RetryPolicy retryPolicy,
        ThreadPool threadPool,
        Consumer<StartStopWatch> onServerHit
    );

    public abstract CompletableFuture<Optional<Either<BillingResult, List<Purchase>>>> completeBillingFlow(
        XPayments.Result result,
        OrderInfo orderInfo,
        IBundleContentResolver bundleContentResolver,
        ICreateBillingFlowResultCallback callback,
        ThreadPool threadPool
    );
}
