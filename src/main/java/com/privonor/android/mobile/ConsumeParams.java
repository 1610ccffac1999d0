/*
 * What a consume call consumes: the purchase token.
 */
package com.privonor.android.mobile;

final class ConsumeParams {
    private final String purchaseToken;

    ConsumeParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    String getPurchaseToken() {
        return purchaseToken;
    }
}
