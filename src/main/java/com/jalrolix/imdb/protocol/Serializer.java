/*
 * Encodes values into a Chronicle BytesOut in the layout that Deserializer reads: fixed-width
 * primitives, and byte arrays, strings and lists preceded by a four-byte length or count. A null
 * byte array, string list or field list is written as a zero count, so it reads back as empty.
 */
package com.jalrolix.imdb.protocol;

import com.jalrolix.imdb.common.Field;

import java.util.List;
import java.util.UUID;

import net.openhft.chronicle.bytes.BytesOut;

public class Serializer {

    /**
     * A boolean takes one byte, 1 or 0.
     */
    public static void writeBoolean(BytesOut data, boolean value) {
        data.writeByte((byte) (value ? 1 : 0));
    }

    public static void writeByte(BytesOut data, byte value) {
        data.writeByte(value);
    }

    public static void writeBytes(BytesOut data, byte[] value) {
        if (value == null) {
            writeInt(data, 0);
        } else {
            writeInt(data, value.length);
            data.write(value);
        }
    }

    public static void writeShort(BytesOut data, short value) {
        data.writeShort(value);
    }

    public static void writeInt(BytesOut data, int value) {
        data.writeInt(value);
    }

    public static void writeLong(BytesOut data, long value) {
        data.writeLong(value);
    }

    public static void writeLongList(BytesOut data, List<Long> values) {
        writeInt(data, values.size());
        values.forEach(it -> writeLong(data, it));
    }

    /**
     * Writes a zero int as a placeholder, appends the UTF-8 text, then seeks back to overwrite it
     * with the encoded byte length. For "hé" that length is 3, not 2, which is what
     * Deserializer.readString expects.
     */
    public static void writeString(BytesOut data, String value) {
        long beforeWritePos = data.writePosition();
        data.writeInt(0);
        data.appendUtf8(value);
        long afterWritePos = data.writePosition();
        data.writePosition(beforeWritePos);
        data.writeInt((int) (afterWritePos - beforeWritePos - 4));
        data.writePosition(afterWritePos);
    }

    public static void writeStringList(BytesOut data, List<String> arr) {
        if (arr == null) {
            writeInt(data, 0);
        } else {
            writeInt(data, arr.size());
            arr.forEach(s -> writeString(data, s));
        }
    }

    public static void writeFieldList(BytesOut data, List<Field> fieldList) {
        if (fieldList == null) {
            writeInt(data, 0);
        } else {
            writeInt(data, fieldList.size());
            // Each Field writes its own encoding after the count.
            fieldList.forEach(field -> field.write(data));
        }
    }

    /**
     * Writes 16 bytes, high half first; a null id writes nothing at all.
     */
    public static void writeUUID(BytesOut data, UUID id) {
        if (id != null) {
            writeLong(data, id.getMostSignificantBits());
            writeLong(data, id.getLeastSignificantBits());
        }
    }

}
