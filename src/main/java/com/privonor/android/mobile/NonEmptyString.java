/*
 * A string that is known not to be empty.
 */
package com.privonor.android.mobile;

import java.util.Optional;
import java.util.function.Supplier;

final class NonEmptyString {
    private final String string;

    private NonEmptyString(String string) {
        this.string = string;
    }

    /**
     * Both null and "" give empty. Only the length is checked, so a blank " " is kept.
     */
    static Optional<NonEmptyString> of(String string) {
        return string == null || string.isEmpty() ? Optional.empty() : Optional.of(new NonEmptyString(string));
    }

    /**
     * Uses the same test as of, carried over to a Maybe by turning empty into null.
     */
    static Maybe<NonEmptyString> maybeOf(String string) {
        return Maybe.ofNullable(of(string).orElse(null));
    }

    static <L> Either<L, NonEmptyString> of(String string, Supplier<L> onEmpty) {
        return Either.ofNullable(of(string).orElse(null), onEmpty);
    }

    String getString() {
        return string;
    }

    @Override
    public String toString() {
        return string;
    }
}
