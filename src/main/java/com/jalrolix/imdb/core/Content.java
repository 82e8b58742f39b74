/*
 * Two-way codec: write encodes into an output buffer and read decodes the result.
 */
package com.jalrolix.imdb.core;

import net.openhft.chronicle.bytes.BytesIn;
import net.openhft.chronicle.bytes.BytesOut;

public interface Content<T> {

    void write(BytesOut buffer);

    T read(BytesIn buffer) throws Exception;
}
