package com.baidu.speechsynthesizer.utility;

/**
 * Stand-in for the native audio codec, which can't be had: it reads the input as 16-bit
 * little-endian PCM. Returns 0, or non-zero when the input is malformed or exceeds the cap.
 */
public class SpeechDecoder {

    public int decode(byte[] in, int inLen, short[] out, int[] outLen, int outCapBytes, int flag) {
        if (inLen % 2 != 0 || inLen > in.length) {
            return 1;
        }
        if (inLen > outCapBytes || inLen / 2 > out.length) {
            return 2;
        }
        for (int i = 0; i < inLen / 2; i++) {
            out[i] = (short) ((in[2 * i] & 0xff) | (in[2 * i + 1] << 8));
        }
        outLen[0] = inLen;
        return 0;
    }
}
