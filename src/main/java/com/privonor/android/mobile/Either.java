/*
 * A value that is either a Left (usually an error) or a Right (usually a result).
 */
package com.privonor.android.mobile;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * isRight decides the side, not null-ness, so a Right may hold null and the unused side is always
 * null.
 */
final class Either<L, R> {
    private final boolean isRight;
    private final L left;
    private final R right;

    private Either(boolean isRight, L left, R right) {
        this.isRight = isRight;
        this.left = left;
        this.right = right;
    }

    static <L, R> Either<L, R> left(L value) {
        return new Either<>(false, value, null);
    }

    static <L, R> Either<L, R> right(R value) {
        return new Either<>(true, null, value);
    }

    /**
     * The Right used when success carries no value.
     */
    static <L> Either<L, Unit> rightUnit() {
        return right(Unit.INSTANCE);
    }

    /** Right with the value, or Left from {@code onNull} when it is null. */
    static <L, R> Either<L, R> ofNullable(R value, Supplier<L> onNull) {
        return value != null ? right(value) : left(onNull.get());
    }

    <T> T fold(Function<? super L, ? extends T> onLeft, Function<? super R, ? extends T> onRight) {
        return isRight ? onRight.apply(right) : onLeft.apply(left);
    }

    void voidFold(Consumer<? super L> onLeft, Consumer<? super R> onRight) {
        if (isRight) {
            onRight.accept(right);
        } else {
            onLeft.accept(left);
        }
    }

    <T> Either<L, T> mapRight(Function<? super R, ? extends T> f) {
        // The Left is rebuilt only to change the right type; its value is kept.
        return isRight ? right(f.apply(right)) : left(left);
    }

    <T> Either<L, T> flatMapRight(Function<? super R, Either<L, T>> f) {
        // f's Either is returned as it is, so f can turn a Right into a Left.
        return isRight ? f.apply(right) : left(left);
    }

    /**
     * Unwraps a Right, or computes a fallback value from the Left.
     */
    R getRightOr(Function<? super L, ? extends R> onLeft) {
        return isRight ? right : onLeft.apply(left);
    }

    @Override
    public String toString() {
        // For example, a Right holding 5 prints as Right(5).
        return isRight ? "Right(" + right + ")" : "Left(" + left + ")";
    }
}
