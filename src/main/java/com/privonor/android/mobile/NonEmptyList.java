/*
 * A list that is known to hold at least one element.
 */
package com.privonor.android.mobile;

import java.util.List;
import java.util.Optional;

final class NonEmptyList<T> {
    private final List<T> list;

    private NonEmptyList(List<T> list) {
        this.list = list;
    }

    static <T> Optional<NonEmptyList<T>> of(List<T> list) {
        return list.isEmpty() ? Optional.empty() : Optional.of(new NonEmptyList<>(List.copyOf(list)));
    }

    List<T> toList() {
        return list;
    }
}
