/*
 * Collects the synthesized audio segments for one text, passes each to the listener and records it
 * by segment index so next() can read them in order. speak() resets the session and starts a
 * RequestDispatcher, which calls onAudioData() for each response. Unless aue is "3", the payload
 * is decoded on a separate thread before storeAudio() runs. The dispatcher's handler, given
 * through setHandler(), is how the queue pulls audio: message 1 asks for one more segment. That
 * message is sent after each store when data isn't kept, or when next() runs out of kept segments.
 * A negative index marks the final segment.
 */
package com.baidu.speechsynthesizer.cache;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.SparseArray;

import com.baidu.speechsynthesizer.config.SynthesisConfig;
import com.baidu.speechsynthesizer.publicutility.SpeechLogger;
import com.baidu.speechsynthesizer.request.RequestDispatcher;
import com.baidu.speechsynthesizer.utility.CommonUtility;
import com.baidu.speechsynthesizer.utility.SpeechDecoder;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

public class AudioQueue {

    protected SynthesisCallback listener;
    private RequestDispatcher requestDispatcher;
    protected Context context;
    private boolean keepData = false;

    /**
     * Keyed by segment index from 1. Without keepData the value is null, so the key only marks
     * arrival: getFirstMissingIndex() counts it but hasNext() does not.
     */
    private SparseArray<SpeechResponse> audioSegments;
    private int currentIndex;

    private int maxIndex;
    private boolean finished;
    private String sessionId;
    private Handler handler;
    private SynthesisConfig config;

    // The number of decode threads still running. Each thread counts itself down when it ends,
    // even after reset() interrupts it.
    private final AtomicInteger decoding = new AtomicInteger();
    private DecodeThread decodeThread;

    private class DecodeThread extends Thread {
        private SpeechResponse response;

        public DecodeThread(SpeechResponse response) {
            this.response = response;
        }

        @Override
        public void run() {
            final byte[] responseBytes = response.audioData;
            byte[] decodedData = new byte[] {};
            // length*50/2 shorts is length*50 bytes, the capacity passed to decode(); e.g. 1000
            // input bytes give 25000 shorts. The decoded length comes back in bytes, hence the
            // halving below.
            final short[] decodedAudio = new short[responseBytes.length * 50 / 2];
            int[] decodedLength = new int[1];
            int ret = new SpeechDecoder().decode(responseBytes, responseBytes.length, decodedAudio, decodedLength, (responseBytes.length * 50), 0);
            if (ret != 0) {
                SpeechLogger.logE("decode error! ret = " + ret);
            } else {
                short[] realDecodedAudio = new short[decodedLength[0] / 2];
                System.arraycopy(decodedAudio, 0, realDecodedAudio, 0, realDecodedAudio.length);
                decodedData = CommonUtility.shortsToBytes(realDecodedAudio);
                SpeechLogger.logD("decoded data length: " + decodedData.length);
            }

            // Skipped when reset() interrupted this thread for a new session.
            if (!isInterrupted()) {
                response.audioData = decodedData;
                storeAudio(response);
                response = null;
            }
            decoding.decrementAndGet();
        }
    };

    public AudioQueue(Context context, SynthesisConfig config) {
        // reset() uses neither context nor config, so it may run before they are assigned.
        reset();
        this.context = context;
        this.config = config;
    }

    /**
     * Index -5 sets maxIndex to 5, marks the queue finished and reports status 0; positive indices
     * only raise maxIndex.
     */
    private void handleIndex(SpeechResponse response) {
        // set end index
        if (response.index < 0) {
            maxIndex = -response.index;
            finished = true;
            listener.onStatus(this, 0);
        } else if (response.index > maxIndex) {
            maxIndex = response.index;
        }
    }

    public void setKeepData(boolean keepData) {
        this.keepData = keepData;
    }

    private void reset() {
        if (decoding.get() > 0) {
            decodeThread.interrupt();
        }
        currentIndex = 0;
        maxIndex = 1;
        finished = false;
        sessionId = CommonUtility.generateSessionId();
        if (audioSegments == null) {
            audioSegments = new SparseArray<SpeechResponse>();
        } else {
            synchronized (audioSegments) {
                audioSegments.clear();
            }
        }
    }

    public void setListener(SynthesisCallback listener) {
        this.listener = listener;
    }

    public void speak(String text) {
        // reset() comes first so requests use the new session id and empty segments; setText()
        // precedes start() because the first request carries the text.
        reset();
        initDispatcher();
        requestDispatcher.setText(text);
        requestDispatcher.start();
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public String getSessionId() {
        return sessionId;
    }

    private void initDispatcher() {
        if (requestDispatcher == null) {
            requestDispatcher = new RequestDispatcher(context, config, this, listener);
        } else {
            requestDispatcher.reset();
        }
    }

    public void stopRequests() {
        if (requestDispatcher != null) {
            requestDispatcher.cancelAll();
        }
    }

    /**
     * Runs on the dispatcher's handler thread; listener and config must already be set.
     */
    @SuppressLint("NewApi")
    public void onAudioData(SpeechResponse response) {
        SpeechLogger.logD("get audio data length: " + response.audioData.length);
        int progress = response.progress;
        SpeechLogger.logV("progress: " + progress);
        listener.onProgress(this, progress);

        if (!config.getParams().get("aue").equals("3")) {
            // The count goes up before the thread starts so that isFinished() stays false until the
            // decoded audio is stored.
            decoding.incrementAndGet();
            handleIndex(response);
            decodeThread = new DecodeThread(response);
            decodeThread.start();
        } else {
            handleIndex(response);
            storeAudio(response);
        }
    }

    private void storeAudio(SpeechResponse response) {
        listener.onAudioData(this, response.audioData, response.index < 0);
        synchronized (audioSegments) {
            audioSegments.put(Math.abs(response.index), keepData ? response : null);
        }
        // Without kept data nothing drains next(), so each store requests the next segment until
        // the last one has arrived.
        if (!keepData && !finished) {
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * i is a segment index from 1 and percent the share of it played; stored progress values are
     * cumulative. With segment 1 at 20 and segment 2 at 50, getProgress(2, 50) = 20 + 30*50/100 =
     * 35 and getProgress(1, 50) = 10. An i past maxIndex gives the last segment's progress, and i
     * ≤ 0 gives 0. It reads stored responses, so it needs keepData.
     */
    public int getProgress(int i, int percent) {
        int start = 0;
        int end = 0;
        if (i > 0) {
            if (i > maxIndex) {
                start = audioSegments.get(maxIndex).progress;
            } else {
                end = audioSegments.get(i).progress;
                if (i > 1) {
                    start = audioSegments.get(i - 1).progress;
                    end = audioSegments.get(i).progress - audioSegments.get(i - 1).progress;
                }
                start += end * percent / 100;
            }
        }
        return start;
    }

    /**
     * E.g. with segments 1 to 3 stored and currentIndex 3, the first missing index is 4, so every
     * stored segment has been read.
     */
    public boolean isFinished() {
        if (finished && decoding.get() == 0 && currentIndex == getFirstMissingIndex(null) - 1)
            return true;
        else
            return false;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public boolean hasNext() {
        synchronized (audioSegments) {
            return (audioSegments.get(currentIndex + 1) != null);
        }
    }

    public SpeechResponse next() {
        synchronized (audioSegments) {
            if (!hasNext())
                return null;

            SpeechResponse nextSegment = audioSegments.get(currentIndex + 1);
            currentIndex++;

            // When kept segments run out before the last has arrived, message 1 asks the
            // dispatcher for another.
            if (!hasNext() && !finished) {
                handler.sendEmptyMessage(1);
            }

            return nextSegment;
        }
    }

    /**
     * Walks up from 1 through stored and pending indices until it hits a gap: {1, 2, 4} gives 3,
     * {1, 2, 3} gives 4, and none gives 1. Pending indices keep an in-flight segment from being
     * requested twice.
     */
    public int getFirstMissingIndex(Set<Integer> pending) {
        // build a sorted set of segment indexes
        TreeSet<Integer> keys = new TreeSet<Integer>();
        if (pending != null)
            keys.addAll(pending);
        synchronized (audioSegments) {
            for (int i = 0; i < audioSegments.size(); i++)
                keys.add(audioSegments.keyAt(i));
        }
        // get first missing index
        int nextMissingIndex = 1;
        for (final Iterator<Integer> i = keys.iterator(); i.hasNext(); nextMissingIndex++)
            if (nextMissingIndex != i.next().intValue())
                break;

        return nextMissingIndex;
    }
}
