/*
 * Contract through which synthesis results reach the caller; every method receives the AudioQueue
 * that raised the event, so one callback can serve several queues.
 */
package com.baidu.speechsynthesizer.cache;

/**
 * Implemented by the library's caller to hear of synthesis status, progress and audio.
 */
public interface SynthesisCallback {
    void onStatus(AudioQueue queue, int status);

    void onProgress(AudioQueue queue, int progress);

    void onAudioData(AudioQueue queue, byte[] audioData, boolean isLast);
}
