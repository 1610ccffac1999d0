/*
 * Small parsing helpers.
 */
package com.privonor.android.mobile;

final class MiscUtils {
    private MiscUtils() {
    }

    /** The number in {@code string}; none for null or text that isn't a long. */
    static Maybe<Long> parseLong(String string) {
        if (string == null) return Maybe.none();
        try {
            return Maybe.of(Long.parseLong(string));
        } catch (NumberFormatException e) {
            return Maybe.none();
        }
    }
}
