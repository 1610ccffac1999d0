/*
 * The outcome of a billing call as the store reports it: a response code and a debug message.
 */
package com.privonor.android.mobile;

final class BillingResult {
    static final int ERROR = 6;

    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    @Override
    public String toString() {
        return "BillingResult(code=" + responseCode + " message=" + debugMessage + ")";
    }
}
