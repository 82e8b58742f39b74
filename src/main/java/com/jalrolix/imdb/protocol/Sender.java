/*
 * Frames outgoing messages and writes them out in pieces. prepare writes the body after a reserved
 * FLAG_HEADER_SIZE area, then fills the header backwards with prewrite calls, so the header reads
 * compressor type, method ID, a zero int, then body size. Bodies of MAX_SIZE_TO_COMPRESS or more
 * are LZ4-compressed into the second buffer, whose header also ends with the compressed size.
 * write then patches the id at MSGID_OFFSET_SIZE and drains bytes through the write function, with
 * progress kept in written until clear resets it.
 */
package com.jalrolix.imdb.protocol;

import com.jalrolix.imdb.common.Configuration;
import com.jalrolix.imdb.compressor.Compressor;
import com.jalrolix.imdb.compressor.CompressorFactory;
import com.jalrolix.imdb.compressor.CompressorType;
import com.jalrolix.imdb.core.Connection;
import com.jalrolix.imdb.core.Message;

import java.util.function.Function;

import net.openhft.chronicle.bytes.Bytes;

import org.pmw.tinylog.Logger;

public class Sender {

    /**
     * Bytes already written for the current frame; it also serves as the read position for the
     * next attempt.
     */
    private long written;

    public Sender() {
        clear();
    }

    public void clear() {
        written = 0;
    }
    
    public boolean write(int id, Bytes buffer, Function<Bytes, Integer> writeFunction) {
        long limit = buffer.writePosition();

        // The id is patched only while written is below that offset, and writePosition is restored
        // to limit so the frame end is unchanged.
        if (written < Protocol.MSGID_OFFSET_SIZE) {
            buffer.writePosition(Protocol.MSGID_OFFSET_SIZE);
            buffer.writeInt(id);
            buffer.writePosition(limit);
        }

        // Resumes from where the previous partial write stopped; true comes back once written
        // reaches limit, for example limit 100 after writes of 60 and 40.
        buffer.readPosition(written);
        written += writeFunction.apply(buffer);
        return (written == limit);
    }

    public static Bytes prepare(Connection connection, Message message, Bytes buffer, Bytes compressedBuffer) {
        buffer.clearAndPad(Protocol.FLAG_HEADER_SIZE);

        if (Configuration.SECURITY && message.needAuthorize()) {
            Logger.trace("Write sessionToken size <<< {} >>> of a messsage {}", connection.getSessionToken().get().length, message);
            buffer.writeInt(connection.getSessionToken().get().length);
            buffer.write(connection.getSessionToken().get());
        }

        message.write(buffer);
        // The size covers everything after the reserved header, including the session token when
        // one is written.
        int size = (int) (buffer.readLimit() - Protocol.FLAG_HEADER_SIZE);

        if (size < Protocol.MAX_SIZE_TO_COMPRESS) {
            buffer.prewriteInt(size);
            buffer.prewriteInt(0);
            buffer.prewriteShort(message.getMethodID().get());
            buffer.prewriteShort(CompressorType.NO_COMPRESSOR.getValue());
            return buffer;
        }

        Compressor compressor = CompressorFactory.getCompressor(CompressorType.LZ4);
        // The padding reserves room for the flag header and the compressed-size field, which the
        // following prewrites fill.
        compressedBuffer.clearAndPad(Protocol.FLAG_HEADER_SIZE + Protocol.COMPRESS_SIZE);
        int compressedSize = compressor.compress(buffer, compressedBuffer);
        compressedBuffer.prewriteInt(compressedSize);
        compressedBuffer.prewriteInt(size);
        compressedBuffer.prewriteInt(0);
        compressedBuffer.prewriteShort(message.getMethodID().get());
        compressedBuffer.prewriteShort(CompressorType.LZ4.getValue());
        return compressedBuffer;
    }
}
