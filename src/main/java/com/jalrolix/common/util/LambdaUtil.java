/*
 * Each wrapper catches any Throwable from the wrapped call and rethrows that same object through
 * sneakyThrow. Its generic cast to RuntimeException is erased, so the checked exception escapes
 * unwrapped and callers catch its real type.
 */
package com.jalrolix.common.util;

import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Turns methods that throw checked exceptions into functions that rethrow the same exception
 * unchecked.
 */
public final class LambdaUtil {

    @FunctionalInterface
    public interface FunctionWithExceptions<T, R, E extends Throwable> {
        R apply(T t) throws E;
    }

    @FunctionalInterface
    public interface BiFunctionWithExceptions<T, U, R, E extends Throwable> {
        R apply(T t, U u) throws E;
    }

    private LambdaUtil() {
    }

    public static <T, R, E extends Throwable> Function<T, R> rethrowFunction(FunctionWithExceptions<T, R, E> function) {
        return t -> {
            try {
                return function.apply(t);
            } catch (Throwable ex) {
                // The throw keyword shows the compiler that this path returns nothing; sneakyThrow
                // itself never returns normally.
                throw LambdaUtil.<RuntimeException>sneakyThrow(ex);
            }
        };
    }

    public static <T, U, R, E extends Throwable> BiFunction<T, U, R> rethrowBiFunction(BiFunctionWithExceptions<T, U, R, E> function) {
        return (t, u) -> {
            try {
                return function.apply(t, u);
            } catch (Throwable ex) {
                throw LambdaUtil.<RuntimeException>sneakyThrow(ex);
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> E sneakyThrow(Throwable ex) throws E {
        throw (E) ex;
    }
}
