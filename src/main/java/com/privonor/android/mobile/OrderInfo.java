/*
 * The order a billing flow pays: its SKU and order ID.
 */
package com.privonor.android.mobile;

final class OrderInfo {
    public final NonEmptyString skuNe;
    public final long orderId;

    OrderInfo(NonEmptyString skuNe, long orderId) {
        this.skuNe = skuNe;
        this.orderId = orderId;
    }
}
