/*
 * Holds the application's Android Context.
 */
package com.privonor.android.mobile;

import android.content.Context;

final class AppContext {
    private final Context context;

    AppContext(Context context) {
        // Holds the application-wide context rather than the one passed in, so no shorter-lived
        // context such as an Activity is kept.
        this.context = context.getApplicationContext();
    }

    Context getContext() {
        return context;
    }
}
