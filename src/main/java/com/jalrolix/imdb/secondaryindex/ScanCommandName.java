package com.jalrolix.imdb.secondaryindex;

/**
 * What a scan request asks of its session.
 */
public enum ScanCommandName {
    //Hand out the next records of the session.
    CONTINUE(0);

    private final byte value;

    ScanCommandName(int value) {
        this.value = (byte) value;
    }

    public byte getValue() {
        return value;
    }
}
