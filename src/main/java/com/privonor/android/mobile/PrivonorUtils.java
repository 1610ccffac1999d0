/*
 * Reads the store's values out of the checkout's results.
 */
package com.privonor.android.mobile;

import com.privonor.android.payments.XPayments;

final class PrivonorUtils {
    private PrivonorUtils() {
    }

    /** The invoice ID the checkout paid; none when it gave none, or one that isn't a number. */
    static Maybe<Long> extractInvoiceIdFromResult(XPayments.Result result) {
        return MiscUtils.parseLong(result.getInvoiceId());
    }
}
