/*
 * Plays synthesized audio chunks from an AudioQueue one at a time through one MediaPlayer, driven
 * by a HandlerThread. resume() starts that thread, whose handler polls the queue with message 0
 * and plays the next chunk with message 2. Each chunk is written to a temp file in the cache
 * directory and prepared synchronously. The completion listener deletes that file and posts
 * message 2 again until the queue reports finished, then calls stop(). The flags stopped, paused,
 * playing and playbackStarted are read from the handler thread and MediaPlayer callbacks, and lock
 * orders starting a chunk against stop().
 */
package com.baidu.speechsynthesizer.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.baidu.speechsynthesizer.config.SynthesisConfig;
import com.baidu.speechsynthesizer.cache.AudioQueue;
import com.baidu.speechsynthesizer.cache.SpeechResponse;
import com.baidu.speechsynthesizer.publicutility.SpeechLogger;
import com.baidu.speechsynthesizer.utility.WavUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;

public class AudioPlayer extends PlayerBase {
    /**
     * Null between releasePlayer() and the next resume(); stop() releases it, so any restart must
     * go through resume().
     */
    MediaPlayer mediaPlayer;

    /**
     * 媒体播放线程
     */
    private PlayerThread playerThread;

    /**
     * 媒体播放Handler
     */
    Handler playerHandler;

    /**
     * 更新进度的计时器任务
     */
    Timer progressTimer;

    /**
     * 标识是否处于播放状态，和暂停的时候还没停止
     */
    boolean playing = false;
    /**
     * Highest progress percent reported so far; ProgressTask reads and raises it so the reported
     * value does not move backwards.
     */
    int maxProgress = 0;

    /**
     * 当前数据队列播放索引
     */
    int playIndex;
    /**
     * Holds the chunk now loaded in MediaPlayer; the completion listener deletes it, and
     * deleteOnExit covers a file left when playback stops early.
     */
    File tempFile;

    /**
     * 上下文
     */
    private Context context;

    /**
     * 播放与停止的同步锁
     */
    private byte[] lock;

    /**
     * Does not start playback; nothing plays until resume() starts the player thread.
     */
    public AudioPlayer(Context context, AudioQueue queue, SynthesisConfig config, PlayerListener listener) {
        this.context = context;
        this.audioQueue = queue;
        this.config = config;
        this.listener = listener;
        initMediaPlayer();
        lock = new byte[0];
    }

    private void initMediaPlayer() {
        mediaPlayer = new MediaPlayer();
        // playing is cleared first so ProgressTask and resume() see no active chunk, then the
        // chunk's file is deleted and either playback ends or message 2 fetches the next chunk.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playing = false;
                if (tempFile != null && tempFile.exists()) {
                    tempFile.delete();
                    SpeechLogger.logDebug(tempFile.getName() + " deleted");
                }
                if (audioQueue.isFinished()) {
                    stop(false, true);
                    SpeechLogger.logInfo("player stopped");
                } else {
                    // stop() nulls playerHandler, so null here means the thread has already quit
                    // and no next chunk should be requested.
                    if (playerHandler != null) {
                        playerHandler.sendEmptyMessage(2);
                    } else {
                        SpeechLogger.logInfo("mediaPlayerHandler is null, probably stopped by user");
                    }
                }
            }
        });
        mediaPlayer.setOnErrorListener(new ErrorListener(this));
        mediaPlayer.setOnPreparedListener(new PreparedListener(this));
    }

    private void playMp3(byte[] mp3Data) {
        writeAndPlay(mp3Data, "mp3");
    }

    final void playWav(byte[] wavData) {
        writeAndPlay(WavUtil.toWav(wavData), "wav");
    }

    /**
     * Plays the chunk synchronously via prepare(). On IOException playback stops with isFinished
     * false, so the listener gets onPlayError with MEDIA_ERROR_IO and no onPlayFinish.
     */
    private void writeAndPlay(byte[] data, String extension) {
        try {
            tempFile = File.createTempFile("baidu_speech", extension, context.getCacheDir());
            tempFile.deleteOnExit();
            try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                fos.write(data);
            }
            // onPlayStart fires outside the lock, and keeps firing per chunk until playbackStarted
            // is set inside the lock after start().
            if (!playbackStarted) {
                listener.onPlayStart(this);
            }
            // Under lock the stopped check and the reset, prepare and start steps cannot
            // interleave with stop(), so a stop arriving while the file was being written keeps
            // this chunk from starting.
            synchronized (lock) {
                if (stopped) {
                    SpeechLogger.logInfo("player has stopped by user");
                    return;
                }
                mediaPlayer.reset();
                try (FileInputStream fis = new FileInputStream(tempFile)) {
                    mediaPlayer.setDataSource(fis.getFD());
                }
                mediaPlayer.setAudioStreamType(streamType);
                mediaPlayer.prepare();
                playing = true;
                mediaPlayer.start();
                if (!playbackStarted) {
                    playbackStarted = true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            stop(false, false);
            listener.onPlayError(this, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    /**
     * Every call clears paused. The first call, and the first after a stop, starts the player
     * thread, with a new MediaPlayer if stop() released the last one, and clears stopped. Later
     * calls unpause: they restart the current chunk if one is playing, else they post message 2 to
     * play the next one.
     */
    @Override
    public void resume() {
        paused = false;
        if (!running) {
            // stop() releases the player, so a restart after a stop needs a fresh one with its
            // listeners attached again.
            if (mediaPlayer == null) {
                initMediaPlayer();
            }
            playerThread = new PlayerThread("MediaPlayerThread");
            playerThread.start();
            stopped = false;
            running = true;
        } else {
            if (playing) {
                mediaPlayer.start();
            } else {
                // Not mid-chunk: message 2 picks up the next chunk, or falls back to polling with
                // message 0 if the queue is empty.
                playerHandler.sendEmptyMessage(2);
            }
        }
    }

    /**
     * Sets paused, so no further chunk starts, and pauses MediaPlayer while a chunk is playing. The
     * listener hears onPlayPause only when isPause is false.
     */
    @Override
    protected void pause(boolean isPause) {
        paused = isPause;
        if (playing) {
            mediaPlayer.pause();
        }
        if (!isPause) {
            listener.onPlayPause(this);
        }
    }

    /**
     * After this mediaPlayer is null until resume() creates a new one.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    protected void stop(boolean byGate, boolean isFinished) {
        SpeechLogger.logInfo("player will stop");
        // Error 3001 goes out only when the queue ended, nothing was ever played, the stop did not
        // come through the handler's end-of-queue path (byGate) and the player was running.
        if (!playbackStarted && isFinished) {
            if (!byGate && running) {
                listener.onPlayError(this, 3001);
            }
        }
        // Flags are cleared under lock, so writeAndPlay either sees stopped and skips its chunk or
        // finishes starting it before mediaPlayer.stop() runs here.
        synchronized (lock) {
            stopped = true;
            playing = false;
            paused = false;
            waiting = false;
            if (playbackStarted) {
                playbackStarted = false;
                mediaPlayer.stop();
            }
        }
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer.purge();
        }
        releasePlayer();
        SpeechLogger.logDebug("media player released");
        // quit() ends the looper, dropping pending 0 and 2 messages; nulling playerHandler tells
        // the completion listener not to post more.
        if (playerThread != null && playerHandler != null) {
            playerThread.quit();
            playerHandler = null;
            playerThread = null;
        }
        // running guards the finish callback, so repeated stop() calls report onPlayFinish at most
        // once per run, and only when isFinished is true.
        if (running) {
            running = false;
            if (isFinished) {
                listener.onPlayFinish(this);
            }
        }
    }

    /**
     * 媒体播放线程
     */
    class PlayerThread extends HandlerThread {
        public PlayerThread(String name) {
            super(name);
        }

        /**
         * The handler can exist only once the looper does, so it is built here and message 0 then
         * starts the poll-and-play cycle.
         */
        @Override
        protected void onLooperPrepared() {
            super.onLooperPrepared();
            playerHandler = new Handler(getLooper()) {

                @Override
                public void handleMessage(Message msg) {
                    // 0: 轮询数据队列, 2: 播放下一段数据
                    switch (msg.what) {
                        // Message 0 polls. With no chunk ready and more expected, it sleeps 200 ms
                        // on the handler thread and reposts itself; after playback has begun, the
                        // first empty poll reports onPlayPause and sets waiting so later polls do
                        // not repeat it.
                        case 0:
                            if (!audioQueue.hasNext()) {
                                if (!audioQueue.isFinished()) {
                                    try {
                                        Thread.sleep(200);
                                    } catch (InterruptedException e) {
                                        SpeechLogger.logInfo("cancel wait package");
                                    }
                                    if (playbackStarted && !waiting) {
                                        waiting = true;
                                        listener.onPlayPause(AudioPlayer.this);
                                    }
                                    SpeechLogger.logInfo("wait for new data...");
                                    try {
                                        sendEmptyMessage(0);
                                    } catch (Exception e) {
                                        SpeechLogger.logInfo("message queue dead");
                                    }
                                } else {
                                    // Queue finished and empty: if nothing was played, the run
                                    // ends here through the byGate path; otherwise the last
                                    // chunk's completion performs the stop.
                                    SpeechLogger.logInfo("no more data");
                                    if (!playbackStarted && running) {
                                        AudioPlayer.this.stop(true, true);
                                    }
                                }
                            } else {
                                // A ready chunk starts only when neither stopped nor paused; a
                                // pending wait is first reported as onPlayResume.
                                if (!stopped && !paused) {
                                    if (waiting) {
                                        listener.onPlayResume(AudioPlayer.this);
                                        waiting = false;
                                    }
                                    sendEmptyMessage(2);
                                }
                            }
                            break;
                        // Message 2 takes one chunk and plays it, and falls back to polling with 0
                        // on an empty queue. While paused the message is dropped; resume() posts 2
                        // again.
                        case 2:
                            if (!paused) {
                                if (audioQueue.hasNext()) {
                                    SpeechResponse res = audioQueue.next();
                                    if (res != null) {
                                        // The sign of res.index is dropped, e.g. -3 becomes 3,
                                        // before ProgressTask passes it to getProgress.
                                        playIndex = Math.abs(res.index);
                                        byte[] data = res.audioData;
                                        if (audioQueue.isFinished()) {
                                            SpeechLogger.logInfo("all data enqueued");
                                            // An empty final chunk ends playback here, since no
                                            // completion callback would follow it.
                                            if (data.length == 0) {
                                                AudioPlayer.this.stop(false, true);
                                            }
                                        }
                                        if (data.length > 0) {
                                            // The "aue" parameter must be present or equals()
                                            // throws; "3" plays the bytes as mp3, any other value
                                            // converts them through WavUtil.toWav first.
                                            String format = config.getParams().get("aue");
                                            // .mp3音频
                                            if (format.equals("3")) {
                                                playMp3(data);
                                            }
                                            // .wav音频
                                            else {
                                                playWav(data);
                                            }
                                            SpeechLogger.logInfo("player playing");
                                        }
                                    }
                                } else {
                                    sendEmptyMessage(0);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    super.handleMessage(msg);
                }
            };
            playerHandler.sendEmptyMessage(0);
        }
    }
}
