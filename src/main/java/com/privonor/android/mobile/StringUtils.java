/*
 * Locale-independent string formatting.
 */
package com.privonor.android.mobile;

import java.util.Locale;

final class StringUtils {
    private StringUtils() {
    }

    /**
     * Formats with Locale.ROOT, so numbers come out the same on every device locale.
     */
    static String format(String format, Object... args) {
        return String.format(Locale.ROOT, format, args);
    }
}
