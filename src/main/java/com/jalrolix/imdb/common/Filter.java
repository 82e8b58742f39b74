/*
 * Describes a range condition on one field of a table and encodes it for the wire. The public
 * factory range always builds a NUMERIC filter with long bounds. write emits the table name, then
 * the field name, then each bound preceded by the type tag byte from ValueType. Example:
 * range("t", "age", 18, 65) writes "t", "age", tag 0, 18, tag 0, 65.
 */
package com.jalrolix.imdb.common;

import com.jalrolix.imdb.protocol.Serializer;

import net.openhft.chronicle.bytes.BytesOut;

public class Filter {
    private String       tableName;
    private String       fieldName;
    private ValueType    valueType;
    private long         beginInLong;
    private long         endInLong;
    private String       beginInString;
    private String       endInString;

    /**
     * Stores begin and end exactly as given; no ordering between them is checked here.
     */
    public static Filter range(String tableName, String fieldName, long begin, long end) {
        return new Filter(tableName, fieldName, ValueType.NUMERIC, begin, end);
    }

    private Filter(String tableName, String fieldName, ValueType valueType, long begin, long end) {
        this.tableName = tableName;
        this.fieldName = fieldName;
        this.valueType = valueType;
        this.beginInLong = begin;
        this.endInLong = end;
    }

    private Filter(String tableName, String fieldName, ValueType valueType, String begin, String end) {
        this.tableName = tableName;
        this.fieldName = fieldName;
        this.valueType = valueType;
        this.beginInString = begin;
        this.endInString = end;
    }

    public void write(BytesOut output) {
        Serializer.writeString(output, tableName);
        Serializer.writeString(output, fieldName);
        // The branch picks which pair of bounds to send, so valueType must agree with the pair
        // that was set. With STRING, the string bounds go straight to writeString even if they
        // were never assigned.
        if (valueType == ValueType.NUMERIC) {
            Serializer.writeByte(output, valueType.get());
            Serializer.writeLong(output, beginInLong);
            Serializer.writeByte(output, valueType.get());
            Serializer.writeLong(output, endInLong);
        } else {
            Serializer.writeByte(output, valueType.get());
            Serializer.writeString(output, beginInString);
            Serializer.writeByte(output, valueType.get());
            Serializer.writeString(output, endInString);
        }
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public ValueType getValueType() {
        return valueType;
    }

    /**
     * Changing the type after construction switches write to the other pair of bound fields.
     */
    public void setValueType(ValueType valueType) {
        this.valueType = valueType;
    }

    public long getBeginInLong() {
        return beginInLong;
    }

    public void setBeginInLong(long beginInLong) {
        this.beginInLong = beginInLong;
    }

    public long getEndInLong() {
        return endInLong;
    }

    public void setEndInLong(long endInLong) {
        this.endInLong = endInLong;
    }

    public String getBeginInString() {
        return beginInString;
    }

    public void setBeginInString(String beginInString) {
        this.beginInString = beginInString;
    }

    public String getEndInString() {
        return endInString;
    }

    public void setEndInString(String endInString) {
        this.endInString = endInString;
    }
}
