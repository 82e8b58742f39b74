/*
 * Static bit and byte helpers for primitive sizes, power-of-two rounding and alignment, ring index
 * stepping, and hex conversion. Encoding looks nibbles up in a lowercase digit table, and decoding
 * looks ASCII codes up in a reverse table. Both tables are filled in the static initializer before
 * any method can run.
 */
package com.jalrolix.common.util;

import java.nio.charset.Charset;
import java.util.concurrent.ThreadLocalRandom;

public class BitUtil {
    /**
     * Sizes in bytes come from bit widths, e.g. Long.SIZE 64 / 8 = 8.
     */
    public static final int SIZE_OF_BYTE   = Byte.SIZE / Byte.SIZE;
    public static final int SIZE_OF_BOOLEAN   = 1;
    public static final int SIZE_OF_CHAR   = Character.SIZE / Byte.SIZE;
    public static final int SIZE_OF_SHORT  = Short.SIZE / Byte.SIZE;
    public static final int SIZE_OF_INT    = Integer.SIZE / Byte.SIZE;
    public static final int SIZE_OF_FLOAT  = Float.SIZE / Byte.SIZE;
    public static final int SIZE_OF_LONG   = Long.SIZE / Byte.SIZE;
    public static final int SIZE_OF_DOUBLE = Double.SIZE / Byte.SIZE;
    public static final int CACHE_LINE_LENGTH = 64;
    
    private static final byte[] HEX_DIGIT_TABLE;
    /**
     * Indexed by ASCII code and accepts both letter cases. Any other character below 128 stays 0
     * and so decodes as 0, while a byte of 128 or more is negative and throws on lookup.
     */
    private static final byte[] FROM_HEX_DIGIT_TABLE;
    private static final int LAST_DIGIT_MASK = 1;

    private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    static {
        final byte[] digits = { '0', '1', '2', '3', '4', '5', '6', '7', '8',
                '9', 'a', 'b', 'c', 'd', 'e', 'f' };

        HEX_DIGIT_TABLE = digits;

        FROM_HEX_DIGIT_TABLE = new byte[128];

        FROM_HEX_DIGIT_TABLE['0'] = 0x0;
        FROM_HEX_DIGIT_TABLE['1'] = 0x1;
        FROM_HEX_DIGIT_TABLE['2'] = 0x2;
        FROM_HEX_DIGIT_TABLE['3'] = 0x3;
        FROM_HEX_DIGIT_TABLE['4'] = 0x4;
        FROM_HEX_DIGIT_TABLE['5'] = 0x5;
        FROM_HEX_DIGIT_TABLE['6'] = 0x6;
        FROM_HEX_DIGIT_TABLE['7'] = 0x7;
        FROM_HEX_DIGIT_TABLE['8'] = 0x8;
        FROM_HEX_DIGIT_TABLE['9'] = 0x9;
        FROM_HEX_DIGIT_TABLE['a'] = 0xa;
        FROM_HEX_DIGIT_TABLE['A'] = 0xa;
        FROM_HEX_DIGIT_TABLE['b'] = 0xb;
        FROM_HEX_DIGIT_TABLE['B'] = 0xb;
        FROM_HEX_DIGIT_TABLE['c'] = 0xc;
        FROM_HEX_DIGIT_TABLE['C'] = 0xc;
        FROM_HEX_DIGIT_TABLE['d'] = 0xd;
        FROM_HEX_DIGIT_TABLE['D'] = 0xd;
        FROM_HEX_DIGIT_TABLE['e'] = 0xe;
        FROM_HEX_DIGIT_TABLE['E'] = 0xe;
        FROM_HEX_DIGIT_TABLE['f'] = 0xf;
        FROM_HEX_DIGIT_TABLE['F'] = 0xf;
    }

    public static int findNextPositivePowerOfTwo(final int value) {
        // For 5, the value 5 - 1 = 4 has 29 leading zeros, giving 1 << 3 = 8. Subtracting one
        // first makes an exact power such as 8 return itself.
        return 1 << (32 - Integer.numberOfLeadingZeros(value - 1));
    }

    public static int align(final int value, final int alignment) {
        // The mask only works when alignment is a power of two: align(13, 8) is (13 + 7) & ~7 =
        // 16.
        return (value + (alignment - 1)) & ~(alignment - 1);
    }

    public static byte[] fromHexByteArray(final byte[] buffer) {
        final byte[] outputBuffer = new byte[buffer.length >> 1];

        for (int i = 0; i < buffer.length; i += 2) {
            // Each pair is read high nibble first: "3f" gives (3 << 4) | 15 = 0x3f. An odd-length
            // input reads past its end on the last pair.
            outputBuffer[i >> 1] = (byte) ((FROM_HEX_DIGIT_TABLE[buffer[i]] << 4) |
                            FROM_HEX_DIGIT_TABLE[buffer[i + 1]]);
        }

        return outputBuffer;
    }

    public static byte[] toHexByteArray(final byte[] buffer) {
        return toHexByteArray(buffer, 0, buffer.length);
    }

    public static byte[] toHexByteArray(final byte[] buffer, 
                                        final int offset, final int length) {
        final byte[] outputBuffer = new byte[length << 1];

        for (int i = 0; i < length << 1; i += 2) {
            final byte b = buffer[offset + (i >> 1)];
            // Masking after the shift drops sign extension, so byte -1 (0xff) gives index 15 twice
            // and writes "ff".
            outputBuffer[i] = HEX_DIGIT_TABLE[(b >> 4) & 0xf];
            outputBuffer[i + 1] = HEX_DIGIT_TABLE[b & 0xf];
        }

        return outputBuffer;
    }

    public static byte[] fromHex(final String hexString) {
        return fromHexByteArray(hexString.getBytes(UTF8_CHARSET));
    }

    public static String toHex(final byte[] buffer, final int offset, final int length) {
        return new String(toHexByteArray(buffer, offset, length), UTF8_CHARSET);
    }

    public static String toHex(final byte[] buffer) {
        return new String(toHexByteArray(buffer), UTF8_CHARSET);
    }

    public static boolean isEven(final int value) {
        return (value & LAST_DIGIT_MASK) == 0;
    }

    public static boolean isPowerOfTwo(final int value) {
        // ~value + 1 is -value, and value & -value keeps only the lowest set bit, so it equals
        // value only for a single-bit number: 12 & -12 = 4. The positive check rejects 0 and
        // Integer.MIN_VALUE.
        return value > 0 && ((value & (~value + 1)) == value);
    }

    public static int next(final int current, final int max) {
        int next = current + 1;
        // Wraps to 0 when the step reaches max: next(3, 4) is 0, and previous(0, 4) is 3.
        if (next == max) {
            next = 0;
        }

        return next;
    }

    public static int previous(final int current, final int max) {
        if (0 == current) {
            return max - 1;
        }

        return current - 1;
    }

    public static int calculateShiftForScale(final int scale) {
        // Maps an element size of 4 or 8 bytes to its log2, so index << shift equals index *
        // scale.
        if (4 == scale) {
            return 2;
        } else if (8 == scale) {
            return 3;
        }

        throw new IllegalArgumentException("Unknown pointer size");
    }

    public static int generateRandomisedId() {
        return ThreadLocalRandom.current().nextInt();
    }

    public static boolean isAligned(final long address, final int alignment) {
        if (!isPowerOfTwo(alignment)) {
            throw new IllegalArgumentException("Alignment must be a power of 2: alignment=" + alignment);
        }

        // With address 24 and alignment 8, 24 & 7 = 0, so the address is aligned.
        return (address & (alignment - 1)) == 0;
    }
}
