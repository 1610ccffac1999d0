/*
 * Helpers over lists of Either results.
 */
package com.privonor.android.mobile;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

final class ListUtils {
    private ListUtils() {
    }

    /**
     * Maps every element; the Somes of the Rights come back in order, or every Left when there is
     * one.
     */
    static <A, L, B> Either<List<L>, List<B>> collect(List<A> list, Function<A, Either<L, Maybe<B>>> f) {
        final List<L> lefts = new ArrayList<>();
        final List<B> rights = new ArrayList<>();
        for (A element : list) {
            f.apply(element).voidFold(lefts::add, maybe -> maybe.ifSome(rights::add));
        }
        return lefts.isEmpty() ? Either.right(rights) : Either.left(lefts);
    }
}
