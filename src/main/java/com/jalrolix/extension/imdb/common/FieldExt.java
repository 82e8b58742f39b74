/*
 * Describes one field-level operation for a versatile write: an operation type, a field name and a
 * value held as bytes encoded by IMDBEncodeDecoder. Long and long-list values are encoded at
 * construction. A SUBTRACT is turned into an INCREMENT of the negated amount, so the stored type
 * is never SUBTRACT. write serialises the type byte, then the name, then the value; read consumes
 * nothing and returns null.
 */
package com.jalrolix.extension.imdb.common;

import com.jalrolix.imdb.common.ClientException;
import com.jalrolix.imdb.core.Content;
import com.jalrolix.imdb.protocol.Serializer;
import com.jalrolix.imdb.util.IMDBEncodeDecoder;

import java.util.List;

import net.openhft.chronicle.bytes.BytesIn;
import net.openhft.chronicle.bytes.BytesOut;

public class FieldExt implements Content<Void> {

    /**
     * Shared codec used by the constructors both to encode values and to decode a SUBTRACT amount
     * for negation.
     */
    private static final IMDBEncodeDecoder encoder = IMDBEncodeDecoder.getInstance();

    private final String fieldName;

    private final byte[] fieldValue;

    private final VersatileOperationType versatileOpType;


    public VersatileOperationType getVersatileOpType() {
        return versatileOpType;
    }

    public FieldExt(VersatileOperationType versatileOpType, String fieldName, long value) {
        this(versatileOpType, fieldName, encoder.encodeLong(value));
    }

    public FieldExt(VersatileOperationType versatileOpType, String fieldName, List<Long> values) {
        this(versatileOpType, fieldName, encoder.encodeLongList(values));
    }

    public FieldExt(VersatileOperationType versatileOpType, String fieldName, byte[] fieldValue) {
        // Example: SUBTRACT with an encoded 5 is decoded to 5, negated to -5 and stored as
        // INCREMENT of -5. The bytes must hold an encoded long here, and Long.MIN_VALUE negates to
        // itself.
        if (versatileOpType == VersatileOperationType.SUBTRACT) {
            long fieldValueLong = encoder.decodeLong(fieldValue);
            fieldValueLong = -fieldValueLong;
            this.fieldValue = encoder.encodeLong(fieldValueLong);
            this.versatileOpType = VersatileOperationType.INCREMENT;
        } else {
            this.fieldValue = fieldValue;
            this.versatileOpType = versatileOpType;
        }
        this.fieldName = fieldName;
    }


    public String getFieldName() {
        return fieldName;
    }

    public byte[] getFieldValue() {
        return fieldValue;
    }


    @Override
    public void write(BytesOut out) {
        // The fields go out as type byte, name, value, and a reader has to consume them in that
        // same order.
        Serializer.writeByte(out, versatileOpType.get());
        Serializer.writeString(out, getFieldName());
        Serializer.writeBytes(out, getFieldValue());

    }
    @Override
    public Void read(BytesIn in) throws ClientException {
        return null;
    }
    @Override
    public String toString() {
        return "FieldExt{" + "\n\t" +
                "fieldName='" + fieldName + '\'' + "\n\t" +
                ", fieldValue=" + new String(fieldValue) + "\n\t" +
                ", versatileOpType=" + versatileOpType + "\n\t" +
                '}';
    }
}
