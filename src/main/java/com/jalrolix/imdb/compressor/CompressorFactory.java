package com.jalrolix.imdb.compressor;

import com.jalrolix.imdb.compressor.lz4.LZ4Compressor;

public final class CompressorFactory {

    private CompressorFactory() {
    }

    /**
     * The compressor of the given type, or null for NO_COMPRESSOR.
     */
    public static Compressor getCompressor(CompressorType type) {
        return type == CompressorType.LZ4 ? LZ4Compressor.newLZ4Compressor() : null;
    }
}
