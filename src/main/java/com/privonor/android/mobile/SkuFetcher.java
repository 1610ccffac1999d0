/*
 * Fetches data for a set of SKUs.
 */
package com.privonor.android.mobile;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

interface SkuFetcher<D> {
    /** For each SKU: an error, the SKU's data, or none when the SKU has no such data. */
    CompletableFuture<Map<String, Either<Error, Maybe<D>>>> fetch(Set<String> skus);
}
