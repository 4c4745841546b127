/*
 * Wraps raw PCM in a 44-byte canonical WAV header fixed at 16-bit mono 16000 Hz, with every
 * multi-byte field little-endian.
 */
package com.baidu.speechsynthesizer.utility;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class WavUtil {
    private static final int SAMPLE_RATE = 16000;

    /**
     * Puts a RIFF/WAVE header for 16-bit mono PCM at 16000 Hz before the data.
     */
    public static byte[] toWav(byte[] pcm) {
        ByteBuffer wav = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8: for 3200 PCM bytes it is 3236, and the array
        // is 3244 bytes.
        wav.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVE".getBytes());
        wav.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1);
        // Byte rate 16000 × 2 = 32000, block align 2 bytes, 16 bits per sample.
        wav.putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
        wav.put("data".getBytes()).putInt(pcm.length).put(pcm);
        return wav.array();
    }
}
