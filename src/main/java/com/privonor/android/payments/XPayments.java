/*
 * The checkout's side of a payment, as far as this library reads it.
 */
package com.privonor.android.payments;

import androidx.annotation.Nullable;

public final class XPayments {
    private XPayments() {
    }

    /** What the checkout hands back when it finishes: the invoice ID it paid, if any, as text. */
    public static final class Result {
        @Nullable
        private final String invoiceId;

        public Result(@Nullable String invoiceId) {
            this.invoiceId = invoiceId;
        }

        @Nullable
        public String getInvoiceId() {
            return invoiceId;
        }
    }
}
