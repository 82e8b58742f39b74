/*
 * Stand-in for the database server (not the real one): the little-endian wire encodings that the
 * client's Serializer and Deserializer use, read from and written to plain byte buffers.
 */
package com.jalrolix.standin;

import com.jalrolix.imdb.ErrorCode;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Wire {

    /**
     * A request the stand-in refuses with an error code and an empty body.
     */
    static final class Fail extends RuntimeException {
        final ErrorCode code;

        Fail(ErrorCode code) {
            super(code.name(), null, false, false);
            this.code = code;
        }
    }

    private Wire() {
    }

    static ByteBuffer wrap(byte[] body) {
        return ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
    }

    static byte[] bytes(ByteBuffer in) {
        byte[] value = new byte[in.getInt()];
        in.get(value);
        return value;
    }

    static String string(ByteBuffer in) {
        return new String(bytes(in), StandardCharsets.UTF_8);
    }

    static List<String> strings(ByteBuffer in) {
        int count = in.getInt();
        List<String> list = new ArrayList<>(count);
        for (int i = 0; i < count; i++)
            list.add(string(in));
        return list;
    }

    /**
     * A field list: int count, then name and value of each field.
     */
    static LinkedHashMap<String, byte[]> fields(ByteBuffer in) {
        int count = in.getInt();
        LinkedHashMap<String, byte[]> fields = new LinkedHashMap<>();
        for (int i = 0; i < count; i++)
            fields.put(string(in), bytes(in));
        return fields;
    }

    /**
     * Little-endian output, growing as needed.
     */
    static final class Out {
        private final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        private final ByteBuffer scratch = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);

        Out i8(int value) {
            stream.write(value);
            return this;
        }

        Out i16(int value) {
            stream.write(scratch.clear().putShort((short) value).array(), 0, 2);
            return this;
        }

        Out i32(int value) {
            stream.write(scratch.clear().putInt(value).array(), 0, 4);
            return this;
        }

        Out i64(long value) {
            stream.write(scratch.clear().putLong(value).array(), 0, 8);
            return this;
        }

        Out raw(byte[] value) {
            stream.write(value, 0, value.length);
            return this;
        }

        Out bytes(byte[] value) {
            return i32(value.length).raw(value);
        }

        Out string(String value) {
            return bytes(value.getBytes(StandardCharsets.UTF_8));
        }

        Out strings(List<String> values) {
            i32(values.size());
            values.forEach(this::string);
            return this;
        }

        Out document(Map<String, byte[]> fields) {
            i32(fields.size());
            fields.forEach((name, value) -> string(name).bytes(value));
            return this;
        }

        /**
         * An IPv4 address as a.b.c.d packed into one int, then the port as a short.
         */
        Out host(int port) {
            return i32(0x7f000001).i16(port);
        }

        int size() {
            return stream.size();
        }

        byte[] toArray() {
            return stream.toByteArray();
        }
    }
}
