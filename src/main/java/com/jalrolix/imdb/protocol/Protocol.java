package com.jalrolix.imdb.protocol;

/**
 * Sizes of the frame headers. A single frame starts with short compressor, short method id (error
 * code in replies), int message id and int body size; an LZ4 body is preceded by its int
 * compressed size. A multi reply chunk starts with boolean done, short error code, int message id
 * and int size.
 */
public final class Protocol {
    public static final int FLAG_HEADER_SIZE = 12;
    public static final int MSGID_OFFSET_SIZE = 4;
    public static final int COMPRESS_SIZE = 4;
    public static final int MULTI_HEADER_SIZE = 11;
    /**
     * Bodies of at least this many bytes go out LZ4 compressed.
     */
    public static final int MAX_SIZE_TO_COMPRESS = 4096;

    private Protocol() {
    }
}
