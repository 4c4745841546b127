/*
 * Reports progress to the player's listener while a chunk is playing, turning the MediaPlayer
 * position into a percent and mapping it through the queue's getProgress for the current chunk
 * index.
 */
package com.baidu.speechsynthesizer.player;

import com.baidu.speechsynthesizer.publicutility.SpeechLogger;

import java.util.TimerTask;

class ProgressTask extends TimerTask {
    final PreparedListener preparedListener;

    ProgressTask(PreparedListener preparedListener) {
        this.preparedListener = preparedListener;
    }

    @Override
    public void run() {
        if (preparedListener.player.playing) {
            if (preparedListener.player.mediaPlayer.isPlaying()) {
                int mediaProgress = 0;
                try {
                    // Position gets a 400 ms offset and integer division: 1600 ms of 4000 gives
                    // 100*2000/4000 = 50. Any failure, such as zero duration, reuses maxProgress.
                    mediaProgress = 100 * (preparedListener.player.mediaPlayer.getCurrentPosition() + 400)
                            / preparedListener.player.mediaPlayer.getDuration();
                } catch (Exception e) {
                    mediaProgress = preparedListener.player.maxProgress;
                }

                // Progress never falls back: with maxProgress 60 and a reading of 50, maxProgress
                // becomes 61 and 61 is reported.
                if (mediaProgress > preparedListener.player.maxProgress) {
                    preparedListener.player.maxProgress = mediaProgress;
                } else if (preparedListener.player.maxProgress < 100) {
                    mediaProgress = ++preparedListener.player.maxProgress;
                }

                if(mediaProgress > 100) {
                    mediaProgress = 100;
                }
                
                int realProgress = preparedListener.player.audioQueue.getProgress(preparedListener.player.playIndex,
                        mediaProgress);
                SpeechLogger.logDebug("onPlayProgressChange: " + realProgress);
                preparedListener.player.listener.onPlayProgressChange(preparedListener.player, realProgress);
            }
        }
    }
}
