package com.jalrolix.common.util;

/**
 * Trinary functional interface
 *
 * @param <T> the first argument type
 * @param <U> the second argument type
 * @param <S> the third argument type
 * @param <R> the return type
 */
@FunctionalInterface
public interface TriFunction<T, U, S, R> {

	/**
	 * Applies this function to the given arguments.
	 *
	 * @param t the first function argument
	 * @param u the second function argument
	 * @param s the third function argument
	 * @return the function result
	 */
	R apply(final T t, final U u, final S s);

}
