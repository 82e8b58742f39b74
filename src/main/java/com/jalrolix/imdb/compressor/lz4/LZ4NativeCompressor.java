package com.jalrolix.imdb.compressor.lz4;

import net.jpountz.lz4.LZ4Compressor;
import net.jpountz.lz4.LZ4Factory;
import net.jpountz.lz4.LZ4FastDecompressor;
import net.openhft.chronicle.bytes.Bytes;

/**
 * LZ4 block compression of Bytes, through the fastest lz4-java implementation this JVM loads.
 */
public class LZ4NativeCompressor extends com.jalrolix.imdb.compressor.lz4.LZ4Compressor {
    private final LZ4Compressor compressor = LZ4Factory.fastestInstance().fastCompressor();
    private final LZ4FastDecompressor decompressor = LZ4Factory.fastestInstance().fastDecompressor();

    /**
     * Compresses src's readable bytes onto dst's write position and returns the compressed length.
     */
    @Override
    public int compress(Bytes src, Bytes dst) {
        byte[] input = new byte[(int) src.readRemaining()];
        src.read(input);
        byte[] output = compressor.compress(input);
        dst.write(output);
        return output.length;
    }

    /**
     * Writes the originalLength bytes that src's readable bytes inflate to onto dst.
     */
    @Override
    public int decompress(Bytes src, Bytes dst, int originalLength) {
        byte[] input = new byte[(int) src.readRemaining()];
        src.read(input);
        dst.write(decompressor.decompress(input, originalLength));
        return originalLength;
    }
}
