/*
 * Static helpers for random session ids, packing 16-bit samples into bytes, searching for a byte
 * pattern and copying byte ranges.
 */
package com.baidu.speechsynthesizer.utility;

import java.util.Arrays;
import java.util.UUID;

public class CommonUtility {

    public static String generateSessionId() {
        return UUID.randomUUID().toString();
    }

    // 16-bit samples, little-endian
    public static byte[] shortsToBytes(short[] shorts) {
        byte[] bytes = new byte[shorts.length * 2];
        for (int i = 0; i < shorts.length; i++) {
            // The cast keeps the low 8 bits, so 0x1234 gives 0x34 then 0x12, and -2 gives 0xFE
            // then 0xFF.
            bytes[2 * i] = (byte) shorts[i];
            bytes[2 * i + 1] = (byte) (shorts[i] >> 8);
        }
        return bytes;
    }

    // first position of pattern in data at or after from, or -1
    public static int indexOf(byte[] data, byte[] pattern, int from) {
        // A negative from is treated as 0, and an empty pattern matches at that position as long
        // as it is not past data.length.
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    public static byte[] copyRange(byte[] data, int from, int to) {
        // to is exclusive and may go past data.length, in which case the copy is padded with
        // zeros; a from past the end throws.
        return Arrays.copyOfRange(data, from, to);
    }
}
