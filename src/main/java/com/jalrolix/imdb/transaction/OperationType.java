/*
 * Kinds of transaction operation, each mapped to a one-byte code from 1 to 6 that get returns.
 */
package com.jalrolix.imdb.transaction;

public enum OperationType {
    SELECT(1),
    INSERT(2),
    UPDATE(3),
    DELETE(4),
    UPSERT(5),
    REPLACE(6)
    ;

    private final byte opType;

    OperationType(int opType) {
        this.opType = (byte) opType;
    }

    public byte get() {
        return opType;
    }
}
