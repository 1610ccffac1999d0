/*
 * Details of a product in the store.
 */
package com.privonor.android.mobile;

import java.util.Map;

final class ProductDetails {
    private ProductDetails() {
    }

    /** What a bundle holds: the quantity of each SKU in it. */
    static final class BundleDetails {
        private final Map<String, Long> contents;

        BundleDetails(Map<String, Long> contents) {
            this.contents = contents;
        }

        Map<String, Long> getContents() {
            return contents;
        }
    }
}
