/*
 * Decodes values from a Chronicle BytesIn in the exact order they were written, since the stream
 * carries no type tags. Compound readers build on the primitive ones: a record is an int field
 * count, then each field as a length-prefixed UTF-8 key and a length-prefixed byte value. A scan
 * response is an int entry count, then each entry as a string key and a versioned record, then a
 * one-byte session status.
 */
package com.jalrolix.imdb.protocol;

import com.jalrolix.imdb.ErrorCode;
import com.jalrolix.imdb.common.Field;
import com.jalrolix.imdb.common.Host;
import com.jalrolix.imdb.common.KeyRecord;
import com.jalrolix.imdb.common.Record;
import com.jalrolix.imdb.secondaryindex.ScanResponse;
import com.jalrolix.imdb.secondaryindex.ScanSessionStatus;

import java.nio.BufferUnderflowException;
import java.util.ArrayList;
import java.util.List;

import net.openhft.chronicle.bytes.BytesIn;
import net.openhft.chronicle.bytes.util.StringInternerBytes;
import net.openhft.chronicle.core.pool.StringBuilderPool;

public class Deserializer {

    /**
     * Both helpers are static and shared by every call; strings are built in a pooled builder and
     * then interned, so repeated keys can share a String instance.
     */
    private static final StringBuilderPool SBP = new StringBuilderPool();
    private static final StringInternerBytes SI = new StringInternerBytes(4096);

    public static byte readByte(BytesIn data) {
        return data.readByte();
    }

    public static short readShort(BytesIn data) {
        return data.readShort();
    }

    public static ErrorCode readErrorCode(BytesIn data) {
        return ErrorCode.valueOf(data.readShort());
    }

    public static int readInt(BytesIn data) {
        return data.readInt();
    }

    public static long readLong(BytesIn data) {
        return data.readLong();
    }

    /**
     * Reads a four-byte byte length, then that many UTF-8 bytes; the length is checked first so
     * that a corrupt prefix throws instead of reading past the data.
     */
    public static String readString(BytesIn data) {
        int length = data.readInt();
        checkLength(data, length);
        // The builder comes from a pool and is reused, so the result is taken from the interner
        // rather than from the builder itself.
        StringBuilder sb = SBP.acquireStringBuilder();
        data.parseUtf8(sb, length);
        return SI.intern(sb);
    }

    public static byte[] readByteArray(BytesIn data) {
        int itemSize = data.readInt();
        checkLength(data, itemSize);
        byte[] item = new byte[itemSize];
        data.read(item, 0, itemSize);
        return item;
    }

    /**
     * Rejects negative lengths and lengths beyond readRemaining; for example, length 10 with 6
     * bytes left throws BufferUnderflowException once the prefix has been consumed.
     */
    private static void checkLength(BytesIn data, int length) {
        if (length < 0 || length > data.readRemaining()) {
            throw new BufferUnderflowException();
        }
    }

    public static Host readHost(BytesIn data) {
        int ip = data.readInt();
        // The port is read unsigned, so values from 32768 to 65535 stay positive.
        int port = data.readUnsignedShort();
        return new Host(ip, port);
    }

    @Deprecated
    public static Record readDocument(BytesIn data) {
        List<Field> fieldList = new ArrayList<>();
        int dataSize = data.readInt();
        for (int i = 0; i < dataSize; ++i) {
            fieldList.add(readField(data));
        }
        return new Record(fieldList);
    }

    /**
     * Same layout as readDocument plus a trailing eight-byte version after the last field.
     */
    public static Record readDocumentWithVersion(BytesIn data) {
        List<Field> fieldList = new ArrayList<>();
        int dataSize = data.readInt();
        for (int i = 0; i < dataSize; ++i) {
            fieldList.add(readField(data));
        }
        long version = readLong(data);
        return new Record(fieldList, version);
    }

    private static Field readField(BytesIn data) {
        String key = readString(data);
        byte[] value = readByteArray(data);
        return new Field(key, value);
    }

    public static ScanResponse readScanResponse(BytesIn data) {
        List<KeyRecord> keyRecordList = new ArrayList<>();
        int dataSize = data.readInt();
        for (int i = 0; i < dataSize; ++i) {
            String key = readString(data);
            Record value = readDocumentWithVersion(data);
            keyRecordList.add(new KeyRecord(key, value));
        }
        // The status byte follows the last entry; a count of 0 means only the count and this byte
        // are present.
        ScanSessionStatus status = ScanSessionStatus.valueOf(readByte(data));

        return new ScanResponse(keyRecordList, status);
    }

}
