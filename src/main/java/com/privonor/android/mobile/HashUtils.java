/*
 * Hashes that stay the same on every run and machine.
 */
package com.privonor.android.mobile;

import java.nio.charset.StandardCharsets;

final class HashUtils {
    private HashUtils() {
    }

    /** 64-bit FNV-1a over the string's UTF-8 bytes. */
    static long computeStableHash64(String string) {
        long hash = 0xcbf29ce484222325L;
        for (byte b : string.getBytes(StandardCharsets.UTF_8)) {
            hash ^= b & 0xff;
            hash *= 0x100000001b3L;
        }
        return hash;
    }
}
