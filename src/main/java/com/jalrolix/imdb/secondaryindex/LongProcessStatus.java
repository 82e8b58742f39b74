package com.jalrolix.imdb.secondaryindex;

/**
 * When user goes through an iteration, we indicate the iteration status
 */
public enum LongProcessStatus {
    //Before a session is end, it sends a last finish packet to user.
    FINISH(0),

    //Session will continue until be tell to stop by user
    CONTINUE(1),
    ;

    private byte value;

    LongProcessStatus(int value) {
        // Stored as one byte, so constructor values above 127 would wrap.
        this.value = (byte) value;
    }

    public byte get() {
        return value;
    }

}
