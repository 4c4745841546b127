/*
 * A plain holder with public, mutable fields and no logic; nothing here ties the audio fields to
 * the error fields, so any of them may be left at its default.
 */
package com.baidu.speechsynthesizer.cache;

/**
 * One answer of the speech server: a segment of audio with its index (negative on the last
 * segment) and progress, or an error number and message.
 */
public class SpeechResponse {
    public byte[] audioData;
    public int index;
    public int progress;
    public int errorNumber;
    public String errorMessage;
    public String serialNumber;
}
