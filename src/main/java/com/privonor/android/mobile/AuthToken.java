/*
 * The user's auth token: a JWT that goes out as "Authorization: Bearer <jwt>".
 */
package com.privonor.android.mobile;

import okhttp3.Request;

final class AuthToken {
    private final JWT value;

    AuthToken(JWT value) {
        this.value = value;
    }

    JWT getValue() {
        return value;
    }

    Request.Builder authorize(Request.Builder builder) {
        return builder.header("Authorization", "Bearer " + value.getEncoded());
    }
}
