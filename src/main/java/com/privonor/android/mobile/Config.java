/*
 * The library's settings, as the caller gives them.
 */
package com.privonor.android.mobile;

import androidx.annotation.Nullable;

final class Config {
    private Config() {
    }

    static final class Integration {
        private Integration() {
        }

        static final class Privonor {
            private Privonor() {
            }

            /** How purchases from the event feed are handled. */
            static final class Events {
                @Nullable
                private final PrivonorEventManager.QueryProfile queryProfileIfExpectingPurchases;
                private final boolean externalFreePurchaseHandlingEnabled;

                Events(@Nullable PrivonorEventManager.QueryProfile queryProfileIfExpectingPurchases,
                        boolean externalFreePurchaseHandlingEnabled)
                {
                    this.queryProfileIfExpectingPurchases = queryProfileIfExpectingPurchases;
                    this.externalFreePurchaseHandlingEnabled = externalFreePurchaseHandlingEnabled;
                }

                /** How to poll the events while a paid purchase is awaited; null for no polling. */
                @Nullable
                PrivonorEventManager.QueryProfile getQueryProfileIfExpectingPurchases() {
                    return queryProfileIfExpectingPurchases;
                }

                /** Whether free purchases that arrive as events go to the caller as live purchases. */
                boolean isExternalFreePurchaseHandlingEnabled() {
                    return externalFreePurchaseHandlingEnabled;
                }
            }
        }
    }
}
