/*
 * Byte codes written first in each serialised FieldExt to select its operation; FieldExt rewrites
 * SUBTRACT to INCREMENT before serialising.
 */
package com.jalrolix.extension.imdb.common;

public enum VersatileOperationType {
    UPDATE(1), ADD(2),

    ADD_DISTINCT(3), REMOVE(4), REMOVE_IN_LIST(5),

    INCREMENT(6), SUBTRACT(7), DIV(8), MULTIPLE(9), ;

    private final byte versatileOpType;

    VersatileOperationType(int versatileOpType) {
        this.versatileOpType = (byte) versatileOpType;
    }

    public byte get() {
        return versatileOpType;
    }

}
