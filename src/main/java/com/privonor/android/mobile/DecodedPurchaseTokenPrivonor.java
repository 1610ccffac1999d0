/*
 * A decoded token of a store purchase: its order, its invoice (none for a free purchase) and the
 * quantity it stands for.
 */
package com.privonor.android.mobile;

import androidx.annotation.Nullable;

import java.util.Optional;

final class DecodedPurchaseTokenPrivonor extends DecodedPurchaseToken {
    private final int quantity;
    private final long originalOrderId;
    @Nullable
    private final Long invoiceId;

    DecodedPurchaseTokenPrivonor(NonEmptyString skuNe, int quantity, long originalOrderId, @Nullable Long invoiceId) {
        super(skuNe);
        this.quantity = quantity;
        this.originalOrderId = originalOrderId;
        this.invoiceId = invoiceId;
    }

    @Override
    Optional<DecodedPurchaseTokenPrivonor> asPrivonor() {
        return Optional.of(this);
    }

    Optional<Long> getOriginalOrderId() {
        return Optional.of(originalOrderId);
    }

    Optional<Long> getInvoiceId() {
        return Optional.ofNullable(invoiceId);
    }

    int getQuantity() {
        return quantity;
    }
}
