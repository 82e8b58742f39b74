/*
 * Wraps the openhft FarmHash NA function behind a private constructor, so instances come only from
 * FarmHash() and map longs or strings to 64-bit values.
 */
package com.jalrolix.common.hasher;

/**
 * 64-bit hashes of keys and host names.
 */
public final class LongHashFunction {
    private final net.openhft.hashing.LongHashFunction function;

    private LongHashFunction(net.openhft.hashing.LongHashFunction function) {
        this.function = function;
    }

    public static LongHashFunction FarmHash() {
        return new LongHashFunction(net.openhft.hashing.LongHashFunction.farmNa());
    }

    public long hash64(long input) {
        return function.hashLong(input);
    }

    public long hash64(String input) {
        // Hashes the string's UTF-16 chars directly, with no charset encoding step.
        return function.hashChars(input);
    }
}
