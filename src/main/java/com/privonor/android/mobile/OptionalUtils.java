/*
 * Folds and tests on java.util.Optional.
 */
package com.privonor.android.mobile;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

final class OptionalUtils {
    private OptionalUtils() {
    }

    /**
     * Only one branch runs: onPresent gets the value, or onEmpty is called when there is none.
     */
    static <T, U> U fold(Optional<T> optional, Function<? super T, ? extends U> onPresent, Supplier<? extends U> onEmpty) {
        return optional.isPresent() ? onPresent.apply(optional.get()) : onEmpty.get();
    }

    /**
     * False when empty, and then the predicate is never called.
     */
    static <T> boolean contains(Optional<T> optional, Predicate<? super T> predicate) {
        return optional.isPresent() && predicate.test(optional.get());
    }
}
