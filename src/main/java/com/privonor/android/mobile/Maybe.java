/*
 * An optional value: Some value or none.
 */
package com.privonor.android.mobile;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * Holds a value, or null for none. of and ofNullable never wrap null in a new instance, so every
 * null check below tells a Some from none.
 */
final class Maybe<T> {
    /**
     * The single empty instance, shared by every none() call whatever the type.
     */
    private static final Maybe<?> NONE = new Maybe<>(null);

    private final T value;

    private Maybe(T value) {
        this.value = value;
    }

    /**
     * The cast is unchecked, but NONE holds no value of any type, so it can stand for none of any
     * T.
     */
    @SuppressWarnings("unchecked")
    static <T> Maybe<T> none() {
        return (Maybe<T>) NONE;
    }

    static <T> Maybe<T> of(T value) {
        if (value == null) throw new NullPointerException("Maybe.of(null)");
        return new Maybe<>(value);
    }

    static <T> Maybe<T> ofNullable(T value) {
        return value != null ? new Maybe<>(value) : none();
    }

    boolean isSome() {
        return value != null;
    }

    boolean contains(Predicate<? super T> predicate) {
        return value != null && predicate.test(value);
    }

    <U> Maybe<U> map(Function<? super T, ? extends U> f) {
        // Unlike flatMap, a function that returns null gives none here rather than Some(null).
        return value != null ? ofNullable(f.apply(value)) : none();
    }

    <U> Maybe<U> flatMap(Function<? super T, Maybe<U>> f) {
        return value != null ? f.apply(value) : none();
    }

    T orElse(T other) {
        return value != null ? value : other;
    }

    T orElseGet(Supplier<? extends T> other) {
        return value != null ? value : other.get();
    }

    <U> U fold(Function<? super T, ? extends U> onSome, Supplier<? extends U> onNone) {
        return value != null ? onSome.apply(value) : onNone.get();
    }

    void ifSome(Consumer<? super T> f) {
        if (value != null) f.accept(value);
    }

    Optional<T> toOptional() {
        return Optional.ofNullable(value);
    }

    /**
     * One element for a Some and none for none, so Stream.flatMap over Maybes keeps only the
     * values.
     */
    Stream<T> stream() {
        return value != null ? Stream.of(value) : Stream.empty();
    }

    @Override
    public String toString() {
        // For example, Some(5) prints "Some(5)" and none prints "None".
        return value != null ? "Some(" + value + ")" : "None";
    }
}
