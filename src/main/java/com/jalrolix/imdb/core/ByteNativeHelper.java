/*
 * Does the same socket transfers as ByteBufferHelper, but passes the socket the buffer's base
 * memory address with the current position and limit, instead of a ByteBuffer view. A zero count
 * returns the partial total, and a negative one throws EOFException.
 */
package com.jalrolix.imdb.core;

import com.jalrolix.common.net.AbstractSocket;

import java.io.EOFException;
import java.io.IOException;

import net.openhft.chronicle.bytes.Bytes;

class ByteNativeHelper implements BytesHelper {
    ByteNativeHelper() {
    }

    @Override
    public Bytes createByteBuffer(int capacity) {
        return Bytes.elasticByteBuffer(capacity);
    }

    @Override
    public int writeBuffer(AbstractSocket socket, Bytes buffer) throws IOException {
        // Takes the base address once; only the position passed with it moves as readPosition
        // advances.
        long address = buffer.addressForRead(0);
        int count = 0;
        while (buffer.readRemaining() > 0) {
            int len = socket.writeRaw(address, (int) buffer.readPosition(), (int) buffer.readLimit());
            if (len == 0)
                return count;
            if (len < 0)
                throw new EOFException();
            buffer.readPosition(buffer.readPosition() + len);
            count += len;
        }
        return count;
    }

    @Override
    public int readBuffer(AbstractSocket socket, int size, Bytes buffer) throws IOException {
        // Sets writeLimit to size bytes past writePosition before the address is taken, so the
        // writeRemaining loop stops after size bytes.
        buffer.writePositionRemaining(buffer.writePosition(), size);

        long address = buffer.addressForWrite(0);
        int count = 0;
        while (buffer.writeRemaining() > 0) {
            int len = socket.readRaw(address, (int) buffer.writePosition(), (int) buffer.writeLimit());
            if (len == 0)
                return count;
            if (len < 0)
                throw new EOFException();
            buffer.writePosition(buffer.writePosition() + len);
            count += len;
        }
        return count;
    }
}
