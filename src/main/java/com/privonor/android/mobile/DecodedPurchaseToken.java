/*
 * A purchase token read back into its parts. A token that names an order is a
 * DecodedPurchaseTokenPrivonor.
 */
package com.privonor.android.mobile;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Optional;

class DecodedPurchaseToken {
    private final NonEmptyString skuNe;

    DecodedPurchaseToken(NonEmptyString skuNe) {
        this.skuNe = skuNe;
    }

    /**
     * The token is JSON text. {"sku":"sword","order_id":7} decodes to a
     * DecodedPurchaseTokenPrivonor with quantity 1 and no invoice; {"sku":"sword"} decodes to a
     * plain token; a missing or empty sku gives a Left.
     */
    static Either<Error, DecodedPurchaseToken> decode(String purchaseToken) {
        try {
            final JSONObject json = new JSONObject(purchaseToken);
            return NonEmptyString.of(json.optString("sku"), () -> Error.of("Purchase token has no SKU (%s)", purchaseToken))
                    .mapRight(sku -> json.has("order_id")
                            ? new DecodedPurchaseTokenPrivonor(sku, json.optInt("quantity", 1), json.optLong("order_id"),
                                    json.has("invoice_id") ? json.optLong("invoice_id") : null)
                            : new DecodedPurchaseToken(sku));
        } catch (JSONException e) {
            // Text that isn't a JSON object gives a Left that carries the parse exception.
            return Either.left(Error.of(e, "Malformed purchase token (%s)", purchaseToken));
        }
    }

    NonEmptyString getSkuNe() {
        return skuNe;
    }

    /**
     * Empty on the base type; only DecodedPurchaseTokenPrivonor overrides this to return itself.
     */
    Optional<DecodedPurchaseTokenPrivonor> asPrivonor() {
        return Optional.empty();
    }
}
