/*
 * Shared state and control entry points for players: subclasses implement pause, resume and stop,
 * and the public no-argument pause and stop call them with fixed flags. The state flags are
 * volatile, so a write on one thread is seen by reads on others.
 */
package com.baidu.speechsynthesizer.player;

import android.media.AudioManager;

import com.baidu.speechsynthesizer.cache.AudioQueue;
import com.baidu.speechsynthesizer.config.SynthesisConfig;

/**
 * Base of the players: the queue they play, their listener and their state.
 */
public abstract class PlayerBase {
    protected AudioQueue audioQueue;
    protected SynthesisConfig config;
    protected PlayerListener listener;
    /**
     * Playback defaults to the music stream.
     */
    protected int streamType = AudioManager.STREAM_MUSIC;

    protected volatile boolean playbackStarted;
    protected volatile boolean stopped;
    protected volatile boolean running;
    protected volatile boolean paused;
    protected volatile boolean waiting;

    public abstract void resume();

    protected abstract void pause(boolean isPause);

    protected abstract void stop(boolean byGate, boolean isFinished);

    public void pause() {
        pause(true);
    }

    /**
     * Passes false for both byGate and isFinished, the same call ErrorListener makes after a
     * player error.
     */
    public void stop() {
        stop(false, false);
    }
}
