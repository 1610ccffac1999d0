/*
 * The store's item types and the product type each is sold as.
 */
package com.privonor.android.mobile;

enum PrivonorItemType {
    VIRTUAL_GOOD("virtual_good"),
    VIRTUAL_CURRENCY("virtual_currency"),
    BUNDLE("bundle");

    private final String value;

    PrivonorItemType(String value) {
        this.value = value;
    }

    static Maybe<PrivonorItemType> parse(String value) {
        for (PrivonorItemType type : values()) {
            if (type.value.equals(value)) return Maybe.of(type);
        }
        return Maybe.none();
    }

    /** "virtual_currency" for currency, "inapp" for the others. */
    String getProductType() {
        return this == VIRTUAL_CURRENCY ? "virtual_currency" : "inapp";
    }
}
