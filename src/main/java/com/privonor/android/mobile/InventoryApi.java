/*
 * The user's inventory and virtual currency endpoints, and the values they answer with.
 */
package com.privonor.android.mobile;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class InventoryApi {
    private InventoryApi() {
    }

    /**
     * value is the string used on the wire; each constant also maps to the library's
     * PrivonorItemType.
     */
    enum ItemType {
        VIRTUAL_GOOD("virtual_good", PrivonorItemType.VIRTUAL_GOOD),
        VIRTUAL_CURRENCY("virtual_currency", PrivonorItemType.VIRTUAL_CURRENCY);

        private final String value;
        private final PrivonorItemType privonorItemType;

        ItemType(String value, PrivonorItemType privonorItemType) {
            this.value = value;
            this.privonorItemType = privonorItemType;
        }

        PrivonorItemType getPrivonorItemType() {
            return privonorItemType;
        }
    }

    /**
     * Matched on the string in an item's virtual_item_type field.
     */
    enum VirtualItemType {
        CONSUMABLE("consumable"),
        NON_CONSUMABLE("non_consumable"),
        TIME_LIMITED_ITEM("time_limited_item");

        private final String value;

        VirtualItemType(String value) {
            this.value = value;
        }
    }

    /** An item the user owns. */
    static final class InventoryItem {
        /**
         * Keeps the raw JSON; each getter reads its field on demand, so absent fields give
         * defaults rather than failing at construction.
         */
        private final JSONObject json;

        InventoryItem(JSONObject json) {
            this.json = json;
        }

        String getSku() {
            // optString returns "" when the field is absent.
            return json.optString("sku");
        }

        /**
         * A missing or unknown type gives none; for example, "bundle" matches neither constant.
         */
        Maybe<ItemType> getType() {
            final String type = json.optString("type");
            for (ItemType value : ItemType.values()) {
                if (value.value.equals(type)) return Maybe.of(value);
            }
            return Maybe.none();
        }

        Maybe<VirtualItemType> getVirtualItemType() {
            final String type = json.optString("virtual_item_type");
            for (VirtualItemType value : VirtualItemType.values()) {
                if (value.value.equals(type)) return Maybe.of(value);
            }
            return Maybe.none();
        }

        Maybe<Long> getQuantity() {
            // The has check tells an absent quantity apart from 0, which optLong alone would
            // return for both.
            return json.has("quantity") ? Maybe.of(json.optLong("quantity")) : Maybe.none();
        }
    }

    /** One page of the user's inventory. */
    static final class Inventory {
        private final List<InventoryItem> items;

        Inventory(JSONObject json) {
            // Parses the page's items array, if there is one.
            items = parseItems(json, InventoryItem::new);
        }

        List<InventoryItem> getItems() {
            return items;
        }
    }

    /** The user's balance of one virtual currency. */
    static final class VirtualBalanceRecord {
        private final JSONObject json;

        VirtualBalanceRecord(JSONObject json) {
            this.json = json;
        }

        String getSku() {
            return json.optString("sku");
        }

        long getAmount() {
            // A missing amount reads as 0.
            return json.optLong("amount");
        }
    }

    static final class VirtualBalance {
        private final List<VirtualBalanceRecord> items;

        VirtualBalance(JSONObject json) {
            items = parseItems(json, VirtualBalanceRecord::new);
        }

        List<VirtualBalanceRecord> getItems() {
            return items;
        }
    }

    /**
     * An absent or non-array "items" field gives an empty list.
     */
    private static <T> List<T> parseItems(JSONObject json, Function<JSONObject, T> parse) {
        final List<T> items = new ArrayList<>();
        final JSONArray array = json.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++) {
            items.add(parse.apply(array.optJSONObject(i)));
        }
        return items;
    }

    static final class Api extends PrivonorProjectApi {
        Api(PrivonorApiAnalytics analytics) {
            super(analytics);
        }

        CompletableFuture<Either<Error, Inventory>> queryInventoryAsync(
                ProjectId projectId, AuthToken authToken, int limit, int offset, ExecutorService executor)
        {
            // limit and offset go as query parameters; for example, limit=50&offset=100 asks for
            // the third page of 50.
            final Request request = authToken.authorize(new Request.Builder().url(
                    newProjectUrlBuilder(projectId, "user/inventory/items")
                            .addQueryParameter("limit", String.valueOf(limit))
                            .addQueryParameter("offset", String.valueOf(offset))
                            .build())).build();
            // The parser only wraps the body in an Inventory and never returns a Left itself.
            return sendForProjectJson(request, "queryInventory", json -> Either.right(new Inventory(json)),
                    "user/inventory/items", executor);
        }

        CompletableFuture<Either<Error, VirtualBalance>> queryVirtualBalanceAsync(
                ProjectId projectId, AuthToken authToken, ExecutorService executor)
        {
            final Request request = authToken.authorize(new Request.Builder().url(
                    newProjectUrlBuilder(projectId, "user/virtual_currency/balance").build())).build();
            // As above, the parser only wraps the body and never returns a Left.
            return sendForProjectJson(request, "queryVirtualBalance", json -> Either.right(new VirtualBalance(json)),
                    "user/virtual_currency/balance", executor);
        }

        /**
         * instance_id is added only when instanceId is non-null, because putOpt skips null values.
         */
        CompletableFuture<Either<Error, Unit>> consumeItemAsync(
                ProjectId projectId, AuthToken authToken, String sku, long quantity, @Nullable String instanceId,
                ExecutorService executor)
        {
            final JSONObject body = new JSONObject();
            try {
                // For example, sku "sword" and quantity 1 with no instance give
                // {"sku":"sword","quantity":1}.
                body.put("sku", sku).put("quantity", quantity).putOpt("instance_id", instanceId);
            } catch (JSONException e) {
                // If building the body fails, a completed Left is returned and no request is sent.
                return FutureUtils.completedAsLeft(Error.of(e, "Couldn't build the consume request (sku=%s)", sku));
            }
            final Request request = authToken.authorize(new Request.Builder()
                    .url(newProjectUrlBuilder(projectId, "user/inventory/item/consume").build())
                    .post(RequestBody.create(body.toString(), JSON_MEDIA_TYPE))).build();
            // The response body is ignored; success is reported as Unit.
            return sendForProjectJson(request, "consumeItem", json -> Either.rightUnit(),
                    "user/inventory/item/consume", executor);
        }
    }
}
