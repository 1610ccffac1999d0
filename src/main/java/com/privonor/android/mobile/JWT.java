/*
 * An encoded JSON Web Token. Decoding reads its payload; the signature is the server's to check.
 */
package com.privonor.android.mobile;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

final class JWT {
    private final String encoded;

    JWT(String encoded) {
        this.encoded = encoded;
    }

    String getEncoded() {
        return encoded;
    }

    /** The decoded token, from the cache when it was decoded before. */
    Either<Error, Decoded> decode(JWTCache cache) {
        final Decoded cached = cache.get(encoded);
        if (cached != null) return Either.right(cached);
        final String[] parts = encoded.split("\\.", -1);
        if (parts.length != 3) return Either.left(Error.of("Malformed JWT: expected 3 parts, got %d", parts.length));
        try {
            final Decoded decoded = new Decoded(new JSONObject(
                    new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)));
            cache.put(encoded, decoded);
            return Either.right(decoded);
        } catch (IllegalArgumentException | JSONException e) {
            return Either.left(Error.of(e, "Malformed JWT payload"));
        }
    }

    static final class Decoded {
        private final JSONObject json;

        Decoded(JSONObject json) {
            this.json = json;
        }

        /** The payload's claims. */
        JSONObject getJson() {
            return json;
        }
    }
}
