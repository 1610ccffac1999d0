/*
 * The store's catalog and order endpoints, and the values they answer with.
 */
package com.privonor.android.mobile;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only nested types: the request builder Api and the values it parses from the store's JSON
 * answers; the private constructor keeps it from being instantiated.
 */
final class StoreApi {
    private StoreApi() {
    }

    /**
     * Each async method builds an OkHttp request, and the inherited helpers send it on the given
     * executor and turn the reply into Either.
     */
    static final class Api extends PrivonorProjectApi {
        Api(PrivonorApiAnalytics analytics) {
            super(analytics);
        }

        /**
         * Shares limit, offset, sku, locale and country with the sellable query through itemsUrl,
         * then adds one "group" parameter per group; include_map is sent only when a value is
         * given, as "true" or "false".
         */
        CompletableFuture<Either<Error, VirtualItems>> queryVirtualItemsAsync(
                ProjectId projectId, @Nullable AuthToken authToken, int limit, int offset, @Nullable List<String> skus,
                @Nullable String locale, @Nullable List<String> groups, @Nullable String country,
                @Nullable Boolean includeMap, ExecutorService executor)
        {
            final HttpUrl.Builder url = itemsUrl(projectId, "items/virtual_items", limit, offset, skus, locale, country);
            addAll(url, "group", groups);
            if (includeMap != null) url.addQueryParameter("include_map", includeMap.toString());
            return queryItems(url, authToken, "queryVirtualItems", "items/virtual_items", executor);
        }

        /**
         * Like the virtual query, but with repeated "attributes" parameters and an optional
         * price_fetch flag; both queries parse into the same VirtualItems page.
         */
        CompletableFuture<Either<Error, VirtualItems>> querySellableItemsAsync(
                ProjectId projectId, @Nullable AuthToken authToken, int limit, int offset, @Nullable List<String> skus,
                @Nullable String locale, @Nullable List<String> attributes, @Nullable String country,
                @Nullable Boolean priceFetch, ExecutorService executor)
        {
            final HttpUrl.Builder url = itemsUrl(projectId, "items/sellable_items", limit, offset, skus, locale, country);
            addAll(url, "attributes", attributes);
            if (priceFetch != null) url.addQueryParameter("price_fetch", priceFetch.toString());
            return queryItems(url, authToken, "querySellableItems", "items/sellable_items", executor);
        }

        /** An unknown order (404) is Right(none). */
        CompletableFuture<Either<Error, Maybe<OrderStatus>>> queryOrderStatusAsync(
                ProjectId projectId, AuthToken authToken, long orderId, ExecutorService executor)
        {
            // The order ID is joined into the path as text, e.g. order 12 asks for "order/12"
            // under the project's URL.
            final Request request = authToken.authorize(new Request.Builder()
                    .url(newProjectUrlBuilder(projectId, "order/" + orderId).build())).build();
            return Server.sendForJson(request, "queryOrderStatus", (response, json) -> {
                // Checked before isSuccessful, which is false for 404 and would otherwise turn an
                // unknown order into an error.
                if (response.code() == 404) return Either.right(Maybe.<OrderStatus>none());
                if (!response.isSuccessful()) {
                    // Every other failing status is parsed from the error body, with "order"
                    // naming the request in the error.
                    return Either.left(Server.parseErrorResponse(json, "order", response.code()));
                }
                // The whole body is kept as the order's status; nothing is validated here.
                return Either.right(Maybe.of(new OrderStatus(json)));
            }, executor);
        }

        CompletableFuture<Either<Error, CreateOrderResult>> createOrderBySkuAsync(
                ProjectId projectId, AuthToken authToken, String sku, @Nullable PaymentOptions paymentOptions,
                long amount, String currency, ExecutorService executor)
        {
            // The body is plain JSON with amount and currency, e.g. {"amount":0,"currency":"USD"}.
            final JSONObject body = new JSONObject();
            try {
                body.put("amount", amount).put("currency", currency);
                // Without options the "sandbox" key is left out altogether rather than sent as
                // false.
                if (paymentOptions != null) body.put("sandbox", paymentOptions.sandbox);
            } catch (JSONException e) {
                // A JSON failure is returned as an already completed Left future, so callers see
                // one error path and no thrown exception.
                return FutureUtils.completedAsLeft(Error.of(e, "Couldn't build the order request (sku=%s)", sku));
            }
            // addPathSegment percent-encodes the SKU as one segment, so a SKU holding "/" cannot
            // add path levels.
            final Request request = authToken.authorize(new Request.Builder()
                    .url(newProjectUrlBuilder(projectId, "payment/item").addPathSegment(sku).build())
                    .post(RequestBody.create(body.toString(), JSON_MEDIA_TYPE))).build();
            // optLong and optString fall back to 0 and "" when the answer lacks order_id or token.
            return sendForProjectJson(request, "createOrderBySku",
                    json -> Either.right(new CreateOrderResult(json.optLong("order_id"), json.optString("token"))),
                    "payment/item", executor);
        }

        /**
         * Limit and offset are always sent; skus, locale and country only when non-null.
         */
        private HttpUrl.Builder itemsUrl(ProjectId projectId, String path, int limit, int offset,
                @Nullable List<String> skus, @Nullable String locale, @Nullable String country)
        {
            final HttpUrl.Builder url = newProjectUrlBuilder(projectId, path)
                    .addQueryParameter("limit", String.valueOf(limit))
                    .addQueryParameter("offset", String.valueOf(offset));
            addAll(url, "sku", skus);
            if (locale != null) url.addQueryParameter("locale", locale);
            if (country != null) url.addQueryParameter("country", country);
            return url;
        }

        /**
         * A null or empty list adds nothing; otherwise the name repeats once per value, e.g.
         * ["a","b"] for "sku" gives sku=a&sku=b.
         */
        private static void addAll(HttpUrl.Builder url, String name, @Nullable List<String> values) {
            if (values != null) values.forEach(value -> url.addQueryParameter(name, value));
        }

        private static CompletableFuture<Either<Error, VirtualItems>> queryItems(
                HttpUrl.Builder url, @Nullable AuthToken authToken, String name, String errorEndpoint,
                ExecutorService executor)
        {
            final Request.Builder request = new Request.Builder().url(url.build());
            // Without a token the catalog request goes out unauthorized instead of failing.
            return sendForProjectJson(authToken != null ? authToken.authorize(request).build() : request.build(),
                    name, json -> Either.right(new VirtualItems(json)), errorEndpoint, executor);
        }
    }

    /** A page of catalog items. */
    static final class VirtualItems {
        /**
         * getItems hands out this same list, so changes by a caller show up in the page.
         */
        private final List<VirtualItem> items = new ArrayList<>();
        private final boolean hasMore;
        private final Maybe<Locale> geoLocale;

        VirtualItems(JSONObject json) {
            final JSONArray array = json.optJSONArray("items");
            // A missing or non-array "items" gives an empty page, since the loop checks the array
            // for null on each pass.
            for (int i = 0; array != null && i < array.length(); i++) {
                items.add(new VirtualItem(array.optJSONObject(i)));
            }
            // A missing has_more reads as false, so callers stop paging.
            hasMore = json.optBoolean("has_more");
            // The null fallback makes an absent geo_locale none; a present tag such as "en-US" is
            // parsed with Locale.forLanguageTag.
            geoLocale = Maybe.ofNullable(json.optString("geo_locale", null)).map(Locale::forLanguageTag);
        }

        List<VirtualItem> getItems() {
            return items;
        }

        boolean hasMore() {
            return hasMore;
        }

        /** The locale the server answered for, if it named one. */
        Maybe<Locale> getGeoLocale() {
            return geoLocale;
        }
    }

    /** A catalog item, as the store describes it. */
    static final class VirtualItem {
        /**
         * The raw JSON is kept and each getter reads it on every call.
         */
        private final JSONObject json;

        VirtualItem(JSONObject json) {
            this.json = json;
        }

        String getSku() {
            // An item without "sku" gives "" rather than null.
            return json.optString("sku");
        }

        Maybe<String> getType() {
            // The null fallback makes a missing "type" none instead of "".
            return Maybe.ofNullable(json.optString("type", null));
        }

        JSONObject getJson() {
            return json;
        }

        @Override
        public String toString() {
            return json.toString();
        }
    }

    static final class OrderStatus {
        private final JSONObject json;

        OrderStatus(JSONObject json) {
            this.json = json;
        }

        /** "new" until the order is paid, "done" once it is completed. */
        String getStatus() {
            // A missing status reads as "".
            return json.optString("status");
        }

        @Override
        public String toString() {
            return json.toString();
        }
    }

    /**
     * Built from the create-order answer; fields default to 0 and "" when the answer lacked them.
     */
    static final class CreateOrderResult {
        private final long orderId;
        private final String token;

        CreateOrderResult(long orderId, String token) {
            this.orderId = orderId;
            this.token = token;
        }

        long getOrderId() {
            return orderId;
        }

        /** The payment token that opens the checkout for the order. */
        String getToken() {
            return token;
        }

        @Override
        public String toString() {
            return "CreateOrderResult(order_id=" + orderId + " token=" + token + ")";
        }
    }

    static final class PaymentOptions {
        /**
         * Only read when building the order body, where it becomes the "sandbox" key.
         */
        final boolean sandbox;

        PaymentOptions(boolean sandbox) {
            this.sandbox = sandbox;
        }
    }
}
