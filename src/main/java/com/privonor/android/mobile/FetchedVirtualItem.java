/*
 * A catalog item looked up by SKU, with the locale it was fetched for.
 */
package com.privonor.android.mobile;

import androidx.annotation.Nullable;

import java.util.Locale;

final class FetchedVirtualItem {
    private final StoreApi.VirtualItem virtualItem;
    @Nullable
    private final Locale locale;

    FetchedVirtualItem(StoreApi.VirtualItem virtualItem, @Nullable Locale locale) {
        this.virtualItem = virtualItem;
        this.locale = locale;
    }

    StoreApi.VirtualItem getVirtualItem() {
        return virtualItem;
    }

    @Nullable
    Locale getLocale() {
        return locale;
    }
}
