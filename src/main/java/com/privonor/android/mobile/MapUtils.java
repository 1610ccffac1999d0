/*
 * Collectors for maps.
 */
package com.privonor.android.mobile;

import java.util.Map;
import java.util.stream.Collector;
import java.util.stream.Collectors;

final class MapUtils {
    private MapUtils() {
    }

    /** Collects map entries into a map; a repeated key is an error. */
    static <K, V> Collector<Map.Entry<K, V>, ?, Map<K, V>> toMap() {
        return Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue);
    }
}
