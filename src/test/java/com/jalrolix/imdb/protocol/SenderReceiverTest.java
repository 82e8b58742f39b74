/*
 * Checks that a frame built by Sender.prepare comes back whole through Receiver.readSingle when
 * its bytes arrive in pieces. roundTrip builds an insert of one field holding valueSize bytes of
 * 'x' and checks which compressor the frame header names. It then feeds the frame to a Receiver
 * through a socket function that hands out at most 1000 bytes per call and can stall once. The
 * body the receiver returns must read back as the same table, key, field count, field name and
 * value. The two tests cover a body that must be LZ4-compressed and one small enough to go plain.
 */
package com.jalrolix.imdb.protocol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.jalrolix.imdb.ErrorCode;
import com.jalrolix.imdb.common.Field;
import com.jalrolix.imdb.compressor.CompressorType;
import com.jalrolix.imdb.request.InsertMessage;

import java.util.Arrays;
import java.util.Collections;
import java.util.function.BiFunction;

import net.openhft.chronicle.bytes.Bytes;

import org.junit.jupiter.api.Test;

class SenderReceiverTest {

    /**
     * Sends a frame from Sender.prepare, turned into a reply with no error, through
     * Receiver.readSingle in pieces of at most 1000 bytes; once the headers are in, one read brings
     * nothing, as when the body arrives later.
     */
    private static Bytes roundTrip(int valueSize, CompressorType expected) {
        byte[] value = new byte[valueSize];
        Arrays.fill(value, (byte) 'x');
        InsertMessage message = new InsertMessage("table", "key", Collections.singletonList(new Field("f", value)));
        Bytes frame = Sender.prepare(null, message, Bytes.elasticByteBuffer(64), Bytes.elasticByteBuffer(64));
        // Reads the first short at the read position without moving it, so the whole frame is
        // still there to be sent below.
        assertEquals(expected, CompressorType.get(frame.readShort(frame.readPosition())));
        // Zeroes the second short of the frame; the receiver must then report NO_ERROR, as
        // asserted after the loop.
        frame.writeShort(frame.readPosition() + 2, (short) 0);

        // Offset just past the flag header and the compressed-length field; the socket stalls once
        // if a read stops exactly here.
        long bodyStart = frame.readPosition() + Protocol.FLAG_HEADER_SIZE + Protocol.COMPRESS_SIZE;
        // A one-element array, because a local captured by the lambda must stay effectively final
        // while the flag still has to flip.
        boolean[] paused = {false};
        // Takes the byte count the receiver asks for and the buffer to fill, and answers true only
        // when it delivered all of them.
        BiFunction<Integer, Bytes, Boolean> socket = (size, buffer) -> {
            // The first call made with the frame consumed exactly to bodyStart copies nothing and
            // returns false.
            if (frame.readPosition() == bodyStart && !paused[0]) {
                paused[0] = true;
                return false;
            }
            // Caps each delivery at 1000 bytes and at what is left of the frame. A request for
            // 2500 bytes gets 1000 and false, so the receiver must call again for the rest.
            int n = (int) Math.min(Math.min(size, 1000), frame.readRemaining());
            for (int i = 0; i < n; i++)
                buffer.writeByte(frame.readByte());
            return n == size;
        };
        Receiver receiver = new Receiver();
        Bytes buffer = Bytes.elasticByteBuffer(64);
        Bytes second = Bytes.elasticByteBuffer(64);
        Bytes data = null;
        // Bounds the number of calls by valueSize, so a receiver that never completes fails
        // assertNotNull instead of looping forever; for the small case that is 100 calls at most.
        for (int reads = 0; data == null && reads < valueSize; reads++)
            data = receiver.readSingle(buffer, second, socket);
        assertNotNull(data);
        assertEquals(ErrorCode.NO_ERROR, receiver.getErrorCode());
        // The body must read back in insert order: table, key, the field count as an int, then
        // each field's name and value.
        assertEquals("table", Deserializer.readString(data));
        assertEquals("key", Deserializer.readString(data));
        assertEquals(1, data.readInt());
        assertEquals("f", Deserializer.readString(data));
        assertArrayEquals(value, Deserializer.readByteArray(data));
        return data;
    }

    @Test
    void largeBodyGoesOutLz4AndComesBackWhole() {
        // A value three times MAX_SIZE_TO_COMPRESS must make the frame name LZ4 and still take
        // several reads at 1000 bytes each.
        roundTrip(Protocol.MAX_SIZE_TO_COMPRESS * 3, CompressorType.LZ4);
    }

    @Test
    void smallBodyGoesOutPlain() {
        // 100 bytes are expected to stay under the compression threshold, so the frame must name
        // NO_COMPRESSOR.
        roundTrip(100, CompressorType.NO_COMPRESSOR);
    }
}
