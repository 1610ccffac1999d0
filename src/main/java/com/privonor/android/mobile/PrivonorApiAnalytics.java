/*
 * Tells the store which SDK sends a request, as query parameters on every API URL.
 */
package com.privonor.android.mobile;

import okhttp3.HttpUrl;

final class PrivonorApiAnalytics {
    private final String sdk;
    private final String sdkVersion;

    PrivonorApiAnalytics(String sdk, String sdkVersion) {
        this.sdk = sdk;
        this.sdkVersion = sdkVersion;
    }

    void appendAnalyticsQuery(HttpUrl.Builder builder) {
        builder.addQueryParameter("sdk", sdk).addQueryParameter("sdk_v", sdkVersion);
    }
}
