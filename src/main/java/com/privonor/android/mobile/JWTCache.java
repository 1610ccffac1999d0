/*
 * Keeps decoded JWTs by their encoded text, so a token is decoded once.
 */
package com.privonor.android.mobile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class JWTCache {
    private final Map<String, JWT.Decoded> decoded = new ConcurrentHashMap<>();

    JWT.Decoded get(String encoded) {
        return decoded.get(encoded);
    }

    void put(String encoded, JWT.Decoded jwt) {
        decoded.put(encoded, jwt);
    }
}
