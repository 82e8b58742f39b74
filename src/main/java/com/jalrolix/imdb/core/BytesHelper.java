/*
 * Chooses how socket I/O touches Bytes buffers. newBytesHelper returns the raw-address
 * ByteNativeHelper only when native use is requested and NativeLibrary reports support, and
 * returns the ByteBuffer-based helper otherwise, so callers need no check of their own.
 */
package com.jalrolix.imdb.core;

import com.jalrolix.common.net.AbstractSocket;
import com.jalrolix.common.util.NativeLibrary;

import java.io.IOException;

import net.openhft.chronicle.bytes.Bytes;

interface BytesHelper {
    Bytes createByteBuffer(int capacity);
    int writeBuffer(AbstractSocket socket, Bytes buffer) throws IOException;
    int readBuffer(AbstractSocket socket, int size, Bytes buffer) throws IOException;

    static BytesHelper newBytesHelper(boolean useNative) {
        return useNative && NativeLibrary.IS_SUPPORTED
            ? new ByteNativeHelper()
            : new ByteBufferHelper();
    }
}
