/*
 * Tags a filter bound as numeric or string; get returns the tag byte, 0 or 1, that Filter writes
 * ahead of each bound.
 */
package com.jalrolix.imdb.common;

public enum ValueType {
    NUMERIC(0),
    STRING(1);

    private final byte valueType;

    ValueType(int valueType) {
        this.valueType = (byte) valueType;
    }

    public byte get() {
        return valueType;
    }
}
