/*
 * A purchase of one SKU, as the caller sees it. Its purchase token carries the SKU, the quantity,
 * the order ID and the invoice ID; DecodedPurchaseToken reads them back.
 */
package com.privonor.android.mobile;

import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

final class Purchase {
    /** Where a purchase came from. */
    enum Origin {
        LIVE,
        EVENTS_RESTORE,
        INVENTORY_RESTORE
    }

    private final NonEmptyString sku;
    private final int quantity;
    private final Origin origin;
    private final long purchaseTime;
    private final UUID signature;
    private final long orderId;
    @Nullable
    private final Long invoiceId;
    private final String purchaseToken;

    private Purchase(NonEmptyString sku, int quantity, Origin origin, long purchaseTime, UUID signature,
            long orderId, @Nullable Long invoiceId, String purchaseToken)
    {
        this.sku = sku;
        this.quantity = quantity;
        this.origin = origin;
        this.purchaseTime = purchaseTime;
        this.signature = signature;
        this.orderId = orderId;
        this.invoiceId = invoiceId;
        this.purchaseToken = purchaseToken;
    }

    /** The same UUID for the same order and invoice IDs. */
    static UUID generateSignature(long orderId, long invoiceId) {
        return UUID.nameUUIDFromBytes((orderId + ":" + invoiceId).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A purchase of {@code quantity} units; a free purchase has no invoice ID. The trailing
     * attributes are not known to the store and are not kept.
     */
    static Either<BillingResult, Purchase> createForPrivonor(
            NonEmptyString sku,
            int quantity,
            Origin origin,
            long purchaseTime,
            UUID signature,
            long orderId,
            @Nullable Long invoiceId,
            @Nullable String developerPayload,
            @Nullable String packageName,
            @Nullable String obfuscatedAccountId,
            @Nullable String obfuscatedProfileId,
            @Nullable Boolean isAcknowledged,
            @Nullable Boolean isAutoRenewing)
    {
        if (quantity < 1) {
            return Either.left(Error.of("A purchase needs a positive quantity (sku=%s quantity=%d)", sku, quantity)
                    .toBillingResult());
        }
        try {
            final String token = new JSONObject()
                    .put("sku", sku.getString())
                    .put("quantity", quantity)
                    .put("order_id", orderId)
                    .putOpt("invoice_id", invoiceId)
                    .toString();
            return Either.right(new Purchase(sku, quantity, origin, purchaseTime, signature, orderId, invoiceId, token));
        } catch (JSONException e) {
            return Either.left(Error.of(e, "Couldn't build a purchase token (sku=%s)", sku).toBillingResult());
        }
    }

    Maybe<String> getProduct() {
        return Maybe.of(sku.getString());
    }

    /** The order ID, as text. */
    String getOriginalOrderId() {
        return String.valueOf(orderId);
    }

    /** The invoice ID, as text; null for a free purchase. */
    @Nullable
    String getOrderId() {
        return invoiceId != null ? String.valueOf(invoiceId) : null;
    }

    String getPurchaseToken() {
        return purchaseToken;
    }

    @Override
    public String toString() {
        return StringUtils.format("Purchase(sku=%s quantity=%d origin=%s time=%d order_id=%d invoice_id=%s signature=%s)",
                sku, quantity, origin, purchaseTime, orderId, invoiceId, signature);
    }
}
