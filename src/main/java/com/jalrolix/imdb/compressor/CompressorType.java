/*
 * Maps a stored byte to a compressor kind, and falls back to NO_COMPRESSOR for any value outside
 * the known range.
 */
package com.jalrolix.imdb.compressor;

import java.util.ArrayList;
import java.util.List;

public enum CompressorType {
    NO_COMPRESSOR(0),
    LZ4(1);

    private final byte value;
    private static List<CompressorType> map = new ArrayList<>();

    static {
        // Inserts each constant at the index equal to its own value, which requires values 0, 1, 2
        // and so on without gaps, in declaration order; a gap would throw
        // IndexOutOfBoundsException during class initialisation.
        for (CompressorType compressorType : CompressorType.values()) {
            map.add(compressorType.value, compressorType);
        }
    }

    CompressorType(int compressorType) {
        this.value = (byte) compressorType;
    }

    public byte getValue() {
        return value;
    }

    public static CompressorType get(int value) {
        try {
            // The cast keeps only the low byte, so get(257) reads index 1 and returns LZ4, while a
            // negative index lands in the catch.
            return map.get((byte) value);
        } catch (Exception e) {
            return CompressorType.NO_COMPRESSOR;
        }
    }
}
