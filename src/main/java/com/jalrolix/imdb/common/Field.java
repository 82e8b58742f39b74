/*
 * Holds one named field with a raw byte value and moves it to and from the wire. write emits the
 * name and then the bytes through Serializer, and read takes them back in that same order through
 * Deserializer, returning a new Field instead of filling this one. The two-argument constructor
 * turns a null or zero-length value into an empty array, so fields built that way never hold null;
 * the name-only constructor and setFieldValue do no such check.
 */
package com.jalrolix.imdb.common;

import com.jalrolix.imdb.core.Content;
import com.jalrolix.imdb.protocol.Deserializer;
import com.jalrolix.imdb.protocol.Serializer;
import com.jalrolix.imdb.util.IMDBEncodeDecoder;

import net.openhft.chronicle.bytes.BytesIn;
import net.openhft.chronicle.bytes.BytesOut;

public class Field implements Content<Field>{
    public static final Field EMPTY_FIELD = new Field("", "".getBytes());

    private String fieldName;
    private byte[] fieldValue;

    public Field(String fieldName, byte[] fieldValue) {
        this.fieldName = fieldName;
        if (fieldValue != null && fieldValue.length != 0)
            this.fieldValue = fieldValue;
        else
            this.fieldValue = "".getBytes();
    }


    /**
     * Leaves fieldValue null; clone copes with that by passing the null through.
     */
    public Field(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public byte[] getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(byte[] fieldValue) {
        this.fieldValue = fieldValue;
    }

    @Override
    public void write(BytesOut output) {
        Serializer.writeString(output, getFieldName());
        Serializer.writeBytes(output, getFieldValue());
    }


    @Override
    public Field read(BytesIn input) throws ClientException {
        return new Field(
            Deserializer.readString(input),
            Deserializer.readByteArray(input)
        );
    }


    @Override
    public String toString() {
        try {
            return "FieldName: \"" + fieldName + "\", FieldValue: \"" + IMDBEncodeDecoder.getInstance().decodeJsonNode(fieldValue) + "\"";
        } catch (Exception ex) {
            // Reached when the JSON decode fails: a null or empty value is decoded again as an
            // empty array, and any other value prints as INVALID.
            if (fieldValue == null || fieldValue.length == 0)
                return "FieldName: \"" + fieldName + "\", FieldValue: \"" + IMDBEncodeDecoder.getInstance().decodeJsonNode(new byte[0]) + "\"";
            else
                return "FieldName: \"" + fieldName + "\", FieldValue: \"" + "INVALID" + "\"";
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Copies the value array so the clone shares no bytes with this field; the name String
        // itself is shared.
        return new Field(
            fieldName,
            fieldValue != null ? fieldValue.clone() : fieldValue
        );
    }
}
