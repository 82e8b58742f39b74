/*
 * Abstract LZ4 base that hands out one shared native instance and supplies the output bound for a
 * given source size.
 */
package com.jalrolix.imdb.compressor.lz4;

import com.jalrolix.imdb.compressor.Compressor;

public abstract class LZ4Compressor implements Compressor {
    private static LZ4Compressor nativeCompressor = new LZ4NativeCompressor();

    public static LZ4Compressor newLZ4Compressor() {
        return nativeCompressor;
    }

    @Override
    public int getCompressBound(int srcLength) {
        // Example: a 1000-byte source gives 1000 + 3 + 16 = 1019 bytes.
        return srcLength + (srcLength / 255) + 16;
    }

}
