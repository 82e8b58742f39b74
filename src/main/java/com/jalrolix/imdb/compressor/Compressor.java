/*
 * Contract for compressing between Bytes buffers, with getCompressBound computing an int bound
 * from a source length.
 */
package com.jalrolix.imdb.compressor;

import net.openhft.chronicle.bytes.Bytes;

public interface Compressor {
    int compress(Bytes src, Bytes dst);
    int decompress(Bytes src, Bytes dst, int compressedLength);

    int getCompressBound(int srcLength);
}
