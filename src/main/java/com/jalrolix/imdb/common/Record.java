/*
 * Holds a list of Fields plus a version, which is -1 when none is given, and decodes a field's
 * bytes into typed values on demand. Each typed getter finds the bytes with getValueRaw and hands
 * them to the shared IMDBEncodeDecoder. When no field has that name, the numeric getters return
 * zero and the String, List and Map getters return null, so for numbers a missing field reads the
 * same as a stored zero.
 */
package com.jalrolix.imdb.common;

import com.jalrolix.imdb.util.IMDBEncodeDecoder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public final class Record {
    private static final IMDBEncodeDecoder encoder = IMDBEncodeDecoder.getInstance();
    private final List<Field> value;
    private final long version;

    /**
     * Keeps the given list itself rather than a copy, so outside changes to it show here.
     */
    public Record(List<Field> value) {
        this.value = value;
        this.version = -1;
    }

    public Record(List<Field> value, long version) {
        this.value = value;
        this.version = version;
    }

    /**
     * Sorts the caller's fieldList in place into the order of fieldNameList, then copies it. A
     * field whose name is absent from fieldNameList gets index -1 and sorts ahead of all listed
     * names. Example: names [b, a] and fields [a, c, b] give indexes 1, -1, 0, which sort to [c,
     * b, a].
     */
    public Record(List<String> fieldNameList, List<Field> fieldList) {
        fieldList.sort(Comparator.comparingInt(o -> fieldNameList.indexOf(o.getFieldName())));
        // The record holds its own list, so later changes to fieldList do not reach it.
        this.value = new ArrayList<Field>() {{ addAll(fieldList); }};
        this.version = -1;
    }

    public List<Field> getValue() {
        return value;
    }

    public long getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return "Record{" +
            "value=" + value +
            '}';
    }

    /**
     * Returns the first field with that name, so any later duplicate is never seen. The array
     * returned is the field's own, not a copy.
     */
    public byte[] getValueRaw(String fieldName) {
        for (int i = 0; i < this.value.size(); i++)
            if ((value.get(i).getFieldName()).equals(fieldName))
                return value.get(i).getFieldValue();
        return null;
    }

    public byte getByte(String fieldName) {
        byte[] raw = getValueRaw(fieldName);
        if (raw == null)  {
            return 0;
        }
        return encoder.decodeByte(raw);
    }

    public short getShort(String fieldName) {
        byte[] raw = getValueRaw(fieldName);
        if (raw == null)  {
            return 0;
        }
        return encoder.decodeShort(raw);
    }

    public int getInt(String fieldName) {
        byte[] raw = getValueRaw(fieldName);
        if (raw == null)  {
            return 0;
        }
        return encoder.decodeInt(raw);
    }

    public long getLong(String fieldName) {
        byte[] raw = getValueRaw(fieldName);
        if (raw == null)  {
            return 0L;
        }
        return encoder.decodeLong(raw);
    }

    public float getFloat(String fieldName) {
        byte[] raw = getValueRaw(fieldName);
        if (raw == null)  {
            return 0.0f;
        }
        return encoder.decodeFloat(raw);
    }

    public double getDouble(String fieldName) {
        byte[] raw = getValueRaw(fieldName);
        if (raw == null)  {
            return 0.0;
        }
        return encoder.decodeDouble(raw);
    }

    public String getString(String fieldName) {
        byte[] raw = getValueRaw(fieldName);
        if (raw == null)  {
            return null;
        }
        return encoder.decodeString(raw);
    }

    public List getList(String fieldName) {
        byte[] raw = getValueRaw(fieldName);
        if (raw == null) return null;
        return encoder.decodeList(raw);
    }

    public Map getMap(String fieldName) {
        byte[] raw = getValueRaw(fieldName);
        if (raw == null) return null;
        return encoder.decodeMap(raw);
    }
}
