/*
 * Lists the encoder kinds with integer codes and maps a code back to its constant.
 */
package com.jalrolix.imdb.util;

import java.util.ArrayList;
import java.util.List;

public enum EncodeDecoderType {
    NO_ENCODE_DECODER(0),
    CBOR(1),
    JSONSTRING(2);

    private final int value;

    /**
     * Indexed by code; add at an index requires the codes to run 0, 1, 2 in declaration order, or
     * class initialization fails.
     */
    private static List<EncodeDecoderType> map;
    static {
        map = new ArrayList<>();
        for (EncodeDecoderType encodeDecoderType : EncodeDecoderType.values()) {
            map.add(encodeDecoderType.getValue(), encodeDecoderType);
        }

    }

    private EncodeDecoderType(int encodeDecoderType){
        value = encodeDecoderType;
    }

    public int getValue() {
        return value;
    }

    /**
     * A code outside 0 to 2, such as 5 or -1, falls back to NO_ENCODE_DECODER.
     */
    public static EncodeDecoderType get(int value) {
        try {
            return map.get(value);
        } catch (Exception e) {
            return NO_ENCODE_DECODER;
        }
    }
}
