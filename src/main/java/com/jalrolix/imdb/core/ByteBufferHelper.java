/*
 * Moves bytes between a socket and a Chronicle Bytes buffer through the ByteBuffer that backs it.
 * Both methods copy the Bytes read or write window onto the ByteBuffer's position and limit, then
 * loop until that window is drained or the socket moves zero bytes. Each method advances the
 * matching Bytes position by every count and returns the total; a negative count throws
 * EOFException.
 */
package com.jalrolix.imdb.core;

import com.jalrolix.common.net.AbstractSocket;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;

import net.openhft.chronicle.bytes.Bytes;

class ByteBufferHelper implements BytesHelper {
    ByteBufferHelper() {
    }

    @Override
    public Bytes createByteBuffer(int capacity) {
        return Bytes.elasticByteBuffer(capacity);
    }

    @Override
    public int writeBuffer(AbstractSocket socket, Bytes buffer) throws IOException {
        Object bufferObject = buffer.underlyingObject();
        if(!(bufferObject instanceof ByteBuffer)) {
            throw new UnsupportedOperationException("ReadBuffer must use with underlying ByteBuffer");
        }
        ByteBuffer byteBuffer = (ByteBuffer) bufferObject;
        byteBuffer.position((int) buffer.readPosition());
        byteBuffer.limit((int) buffer.readLimit());
        int count = 0;
        while (byteBuffer.hasRemaining()) {
            int len = socket.write(byteBuffer);
            // A zero write returns the partial count, leaving readPosition at the first unsent
            // byte so the next call resumes there.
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
        // Sets the write window to size bytes from writePosition before the underlying object is
        // fetched, so the ByteBuffer taken next already covers that room.
        buffer.writePositionRemaining(buffer.writePosition(), size);
        Object bufferObject = buffer.underlyingObject();
        if(!(bufferObject instanceof ByteBuffer)) {
            throw new UnsupportedOperationException("ReadBuffer must use with underlying ByteBuffer");
        }
        ByteBuffer byteBuffer = (ByteBuffer) bufferObject;
        byteBuffer.position((int) buffer.writePosition());
        // Capping the limit at position + size reads at most size bytes, even when the buffer has
        // more capacity.
        byteBuffer.limit(byteBuffer.position() + size);
        int count = 0;
        while (byteBuffer.hasRemaining()) {
            int len = socket.read(byteBuffer);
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
