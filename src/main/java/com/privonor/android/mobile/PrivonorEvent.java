/*
 * An event from the user's event feed. Payment and order-paid events carry the purchased items;
 * a payment event that doesn't parse is PaymentMangled, and any other type a plain event.
 */
package com.privonor.android.mobile;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

class PrivonorEvent {
    private final int id;
    private final JSONObject json;

    PrivonorEvent(int id, JSONObject json) {
        this.id = id;
        this.json = json;
    }

    /** The event of the feed's JSON, by its "type". */
    static PrivonorEvent parse(JSONObject json) {
        final int id = json.optInt("id");
        final String type = json.optString("type");
        if (!type.equals("payment") && !type.equals("order_paid")) return new PrivonorEvent(id, json);
        if (!json.has("order_id") || json.optJSONArray("items") == null) return new PaymentMangled(id, json);
        return type.equals("payment") ? new Payment(id, json) : new OrderPaid(id, json);
    }

    int getId() {
        return id;
    }

    JSONObject getJson() {
        return json;
    }

    /** A paid order: its items, order ID and invoice ID. */
    static final class Payment extends PrivonorEvent {
        Payment(int id, JSONObject json) {
            super(id, json);
        }

        /** Empty for a free order. */
        Optional<Long> getInvoiceId() {
            return getJson().has("invoice_id") ? Optional.of(getJson().optLong("invoice_id")) : Optional.empty();
        }

        /** One purchase per item, or a Left naming every item that didn't convert. */
        Either<Error, List<Purchase>> toPurchases(Purchase.Origin origin) {
            final long orderId = getJson().optLong("order_id");
            final Long invoiceId = getInvoiceId().orElse(null);
            final UUID signature = Purchase.generateSignature(orderId, invoiceId != null ? invoiceId : 0);
            final JSONArray items = getJson().optJSONArray("items");
            return ListUtils.collect(
                    IntStream.range(0, items.length()).mapToObj(items::optJSONObject).collect(Collectors.toList()),
                    (JSONObject item) -> NonEmptyString.of(item != null ? item.optString("sku") : null, () -> "an item without SKU")
                            .flatMapRight(sku -> Purchase.createForPrivonor(sku, item.optInt("quantity", 1), origin,
                                            getJson().optLong("date"), signature, orderId, invoiceId, null, null, null, null, null, null)
                                    .fold(result -> Either.<String, Maybe<Purchase>>left(result.toString()),
                                            purchase -> Either.right(Maybe.of(purchase)))))
                    .fold(errors -> Either.left(Error.of("Couldn't convert a payment event (id=%d): %s", getId(), errors)),
                            Either::right);
        }
    }

    /** An order paid without a payment of its own; its payment has the same fields and ID. */
    static final class OrderPaid extends PrivonorEvent {
        OrderPaid(int id, JSONObject json) {
            super(id, json);
        }

        Payment getEvent() {
            return new Payment(getId(), getJson());
        }
    }

    /** A payment or order-paid event that doesn't parse. */
    static final class PaymentMangled extends PrivonorEvent {
        PaymentMangled(int id, JSONObject json) {
            super(id, json);
        }
    }
}
