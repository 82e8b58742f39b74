package com.jalrolix.imdb.protocol;

import com.jalrolix.imdb.ErrorCode;
import com.jalrolix.imdb.compressor.Compressor;
import com.jalrolix.imdb.compressor.CompressorFactory;
import com.jalrolix.imdb.compressor.CompressorType;

import java.util.function.BiFunction;

import net.openhft.chronicle.bytes.Bytes;

import org.pmw.tinylog.Logger;

public class Receiver {

    private enum ReadState {
        FLAG,
        COMPRESSED_HEADER,
        HEADER,
        COMPRESSED_PAYLOAD,
        PAYLOAD,
        DONE
    }

    private ReadState state;
    private ErrorCode errorCode;
    private int messageID;
    private int originalSize;
    private boolean isDone;
    private CompressorType compressionType;

    public Receiver() {
        clear();
    }

    public Bytes readSingle(Bytes buffer, Bytes compressedBuffer, BiFunction<Integer, Bytes, Boolean> readFunction) {
        int remaining = (int) buffer.readRemaining();
        // The write limit set for the compressed payload must survive a read that brought nothing.
        if (remaining == 0 && state != ReadState.COMPRESSED_PAYLOAD) {
            buffer.clear();
        }

        if (state == ReadState.FLAG) {
            if (remaining < Protocol.FLAG_HEADER_SIZE) {
                if (!readFunction.apply(Protocol.FLAG_HEADER_SIZE - remaining, buffer)) {
                    return null;
                }
            }

            // The buffer contain FLAG and possibly COMPRESSED HEADER
            remaining = 0;

            compressionType = CompressorType.get(buffer.readShort());

            short errorCodeInShort = buffer.readShort();
            Logger.trace("ErrorCode in short: " + errorCodeInShort);

            errorCode = ErrorCode.valueOf(errorCodeInShort);
            messageID = buffer.readInt();
            originalSize = buffer.readInt();
            if (originalSize == 0) { // Empty message
                state = ReadState.DONE;
                return buffer;
            }

            // If message is not empty, reset buffer
            buffer.clear();
            buffer.ensureCapacity(originalSize);
            state = (compressionType == CompressorType.LZ4) ? ReadState.COMPRESSED_HEADER : ReadState.PAYLOAD;
        }

        // From now on we know originalSize
        // The buffer contain COMPRESSED HEADER and possibly PAYLOAD
        if (state == ReadState.COMPRESSED_HEADER) {

            // The buffer does not contain whole COMPRESSED HEADER
            if (remaining < Protocol.COMPRESS_SIZE) {
                if (!readFunction.apply(Protocol.COMPRESS_SIZE - remaining, buffer)) {
                    return null;
                }
            }

            // The buffer contain whole COMPRESSED HEADER and possibly PAYLOAD
            remaining = 0;
            int compressedSize = buffer.readInt();
            buffer.clear();
            buffer.ensureCapacity(compressedSize);
            buffer.writeLimit(compressedSize);
            state = ReadState.COMPRESSED_PAYLOAD;
        }

        if (state == ReadState.PAYLOAD) {

            // The buffer does not contain whole PAYLOAD
            if (remaining < originalSize) {
                if (!readFunction.apply(originalSize - remaining, buffer)) {
                    return null;
                }
            }
            return buffer;
        }

        if (state == ReadState.COMPRESSED_PAYLOAD) {
            // The buffer does not contain whole PAYLOAD
            int writeRemaining = (int) buffer.writeRemaining();
            if (writeRemaining > 0) {
                if (!readFunction.apply(writeRemaining, buffer)) {
                    return null;
                }
            }

            Compressor compressor = CompressorFactory.getCompressor(CompressorType.LZ4);
            compressedBuffer.clear();
            compressor.decompress(buffer, compressedBuffer, originalSize);
            buffer.clear();
            return compressedBuffer;
        }

        return null;
    }

    public Bytes readMulti(Bytes buffer, BiFunction<Integer, Bytes, Boolean> readFunction) {
        int remaining = (int) buffer.readRemaining();
        if (remaining == 0) {
            buffer.clear();
        }

        if (state == ReadState.FLAG) {
            if (remaining < Protocol.MULTI_HEADER_SIZE) {
                if (!readFunction.apply(Protocol.MULTI_HEADER_SIZE - remaining, buffer)) {
                    return null;
                }
            }

            // The buffer contains whole Multi HEADER and possibly PAYLOAD
            remaining = 0;
            isDone = buffer.readBoolean();
            errorCode = ErrorCode.valueOf(buffer.readShort());
            messageID = buffer.readInt();
            originalSize = buffer.readInt();

            if (originalSize == 0) { // Empty message
                state = ReadState.DONE;
                return buffer;
            }

            // Not empty response
            buffer.clear();
            buffer.ensureCapacity(originalSize);
            state = ReadState.PAYLOAD;
        }

        if (state == ReadState.PAYLOAD) {

            // The buffer does not contain whole payload
            if (remaining < originalSize) {
                if (!readFunction.apply(originalSize - remaining, buffer)) {
                    return null;
                }
            }
            // A chunk that is not the last is followed by the next chunk's header.
            state = isDone ? ReadState.DONE : ReadState.FLAG;
            return buffer;
        }

        return null;
    }

    public void clear() {
        state = ReadState.FLAG;
        errorCode = ErrorCode.NO_ERROR;
        messageID = 0;
        compressionType = CompressorType.NO_COMPRESSOR;
        originalSize = 0;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public boolean isDone() {
        return isDone;
    }

    public int getID() {
        return messageID;
    }

    public CompressorType getCompressionType() {
        return compressionType;
    }
}
