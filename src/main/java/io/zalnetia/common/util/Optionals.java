/*
 * Maps a value held in any of the four Optional kinds (object, int, long, double) through a
 * function to any of the four kinds, with one helper for each source and target pair. Each helper
 * calls the function only when a value is present and otherwise returns the empty form of the
 * target type. Helpers whose target is an object use ofNullable, so a null result also becomes
 * empty. zero and one are shared present OptionalDouble constants.
 */
package io.zalnetia.common.util;

import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.function.DoubleFunction;
import java.util.function.DoubleToIntFunction;
import java.util.function.DoubleToLongFunction;
import java.util.function.DoubleUnaryOperator;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.IntToDoubleFunction;
import java.util.function.IntToLongFunction;
import java.util.function.IntUnaryOperator;
import java.util.function.LongFunction;
import java.util.function.LongToDoubleFunction;
import java.util.function.LongToIntFunction;
import java.util.function.LongUnaryOperator;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntFunction;
import java.util.function.ToLongFunction;

public final class Optionals {
    public static final OptionalDouble zero = OptionalDouble.of(0.0);
    public static final OptionalDouble one = OptionalDouble.of(1.0);

    /**
     * Optional.map likewise returns empty when the function returns null.
     */
    public static <T, R> Optional<R> mapOptional(Optional<T> optional, Function<T, R> function) {
        return optional.map(function);
    }

    /**
     * orElseThrow runs only after isPresent succeeds, so it cannot throw here; every helper below
     * repeats this check-then-unwrap shape.
     */
    public static <T> OptionalInt mapOptionalToInt(Optional<T> optional, ToIntFunction<T> function) {
        return optional.isPresent()
                ? OptionalInt.of(function.applyAsInt(optional.orElseThrow()))
                : OptionalInt.empty();
    }

    public static <T> OptionalLong mapOptionalToLong(Optional<T> optional, ToLongFunction<T> function) {
        return optional.isPresent()
                ? OptionalLong.of(function.applyAsLong(optional.orElseThrow()))
                : OptionalLong.empty();
    }

    public static <T> OptionalDouble mapOptionalToDouble(Optional<T> optional, ToDoubleFunction<T> function) {
        return optional.isPresent()
                ? OptionalDouble.of(function.applyAsDouble(optional.orElseThrow()))
                : OptionalDouble.empty();
    }

    /**
     * Fills in map for OptionalInt, which has none: OptionalInt.of(3) with x -> x * 2 gives
     * OptionalInt.of(6), while an empty input never calls the operator.
     */
    public static OptionalInt mapOptionalInt(OptionalInt optional, IntUnaryOperator operator) {
        return optional.isPresent()
                ? OptionalInt.of(operator.applyAsInt(optional.orElseThrow()))
                : OptionalInt.empty();
    }

    public static OptionalLong mapOptionalIntToLong(OptionalInt optional, IntToLongFunction function) {
        return optional.isPresent()
                ? OptionalLong.of(function.applyAsLong(optional.orElseThrow()))
                : OptionalLong.empty();
    }

    public static OptionalDouble mapOptionalIntToDouble(OptionalInt optional, IntToDoubleFunction function) {
        return optional.isPresent()
                ? OptionalDouble.of(function.applyAsDouble(optional.orElseThrow()))
                : OptionalDouble.empty();
    }

    /**
     * A null result gives Optional.empty() instead of the NullPointerException that Optional.of
     * would throw.
     */
    public static <T> Optional<T> mapOptionalIntToObject(OptionalInt optional, IntFunction<T> function) {
        return optional.isPresent()
                ? Optional.ofNullable(function.apply(optional.orElseThrow()))
                : Optional.empty();
    }

    public static OptionalLong mapOptionalLong(OptionalLong optional, LongUnaryOperator operator) {
        return optional.isPresent()
                ? OptionalLong.of(operator.applyAsLong(optional.orElseThrow()))
                : OptionalLong.empty();
    }

    /**
     * Any narrowing from long to int happens inside the supplied function.
     */
    public static OptionalInt mapOptionalLongToInt(OptionalLong optional, LongToIntFunction function) {
        return optional.isPresent()
                ? OptionalInt.of(function.applyAsInt(optional.orElseThrow()))
                : OptionalInt.empty();
    }

    public static OptionalDouble mapOptionalLongToDouble(OptionalLong optional, LongToDoubleFunction function) {
        return optional.isPresent()
                ? OptionalDouble.of(function.applyAsDouble(optional.orElseThrow()))
                : OptionalDouble.empty();
    }

    public static <T> Optional<T> mapOptionalLongToObject(OptionalLong optional, LongFunction<T> function) {
        return optional.isPresent()
                ? Optional.ofNullable(function.apply(optional.orElseThrow()))
                : Optional.empty();
    }

    public static OptionalDouble mapOptionalDouble(OptionalDouble optional, DoubleUnaryOperator operator) {
        return optional.isPresent()
                ? OptionalDouble.of(operator.applyAsDouble(optional.orElseThrow()))
                : OptionalDouble.empty();
    }

    /**
     * Rounding is up to the function: d -> (int) d turns OptionalDouble.of(2.7) into
     * OptionalInt.of(2).
     */
    public static OptionalInt mapOptionalDoubleToInt(OptionalDouble optional, DoubleToIntFunction function) {
        return optional.isPresent()
                ? OptionalInt.of(function.applyAsInt(optional.orElseThrow()))
                : OptionalInt.empty();
    }

    public static OptionalLong mapOptionalDoubleToLong(OptionalDouble optional, DoubleToLongFunction function) {
        return optional.isPresent()
                ? OptionalLong.of(function.applyAsLong(optional.orElseThrow()))
                : OptionalLong.empty();
    }

    /**
     * As in the int and long object variants, a null result becomes empty.
     */
    public static <T> Optional<T> mapOptionalDoubleToObject(OptionalDouble optional, DoubleFunction<T> function) {
        return optional.isPresent()
                ? Optional.ofNullable(function.apply(optional.orElseThrow()))
                : Optional.empty();
    }

    /**
     * The private constructor stops this holder of static methods from being instantiated.
     */
    private Optionals() {
    }
}
