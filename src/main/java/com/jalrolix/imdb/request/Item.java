/*
 * A deprecated holder that pairs a field name with a raw byte value. Both fields are public and
 * mutable, and toString prints the bytes as a numeric array.
 */
package com.jalrolix.imdb.request;

import java.util.Arrays;

@Deprecated
public class Item {
    public String fieldName;
    public byte[] fieldValue;

    /**
     * Stores the given array reference as it is, so later changes to the caller's array show
     * through this object.
     */
    public Item(String fieldName, byte[] fieldValue) {
        this.fieldName = fieldName;
        this.fieldValue = fieldValue;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public byte[] getFieldValue() {
        return fieldValue;
    }

    /**
     * Replaces the stored reference without copying the array.
     */
    public void setFieldValue(byte[] _fieldValue) {
        fieldValue = _fieldValue;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("Item{");
        sb.append("fieldName='").append(fieldName).append('\'');
        sb.append(", fieldValue=").append(Arrays.toString(fieldValue));
        sb.append('}');
        return sb.toString();
    }
}
