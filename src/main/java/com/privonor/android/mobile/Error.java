/*
 * An error of the library: a formatted message and, optionally, the exception behind it.
 */
package com.privonor.android.mobile;

import androidx.annotation.Nullable;

final class Error {
    private final String message;
    @Nullable
    private final Throwable cause;

    private Error(String message, @Nullable Throwable cause) {
        this.message = message;
        this.cause = cause;
    }

    /**
     * The message is formatted through StringUtils.format, and there is no cause.
     */
    static Error of(String format, Object... args) {
        return new Error(StringUtils.format(format, args), null);
    }

    static Error of(Throwable cause, String format, Object... args) {
        return new Error(StringUtils.format(format, args), cause);
    }

    /**
     * Every Error becomes a BillingResult with code ERROR (6), with toString() as its debug
     * message.
     */
    BillingResult toBillingResult() {
        return new BillingResult(BillingResult.ERROR, toString());
    }

    @Override
    public String toString() {
        // The cause is appended after a colon, for example "Malformed purchase token (x): "
        // followed by the exception's text.
        return cause != null ? message + ": " + cause : message;
    }
}
