/*
 * What a purchases query asks for: the product type, "inapp" or "virtual_currency".
 */
package com.privonor.android.mobile;

final class QueryPurchasesParams {
    private final String productType;

    QueryPurchasesParams(String productType) {
        this.productType = productType;
    }

    String getProductType() {
        return productType;
    }
}
