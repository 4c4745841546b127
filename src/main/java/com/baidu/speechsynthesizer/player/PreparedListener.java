/*
 * Starts progress reporting for a newly prepared MediaPlayer chunk: it resets the player's
 * maxProgress and replaces its progress timer with one that runs a ProgressTask at once and then
 * every 100 ms.
 */
package com.baidu.speechsynthesizer.player;

import android.media.MediaPlayer;

import java.util.Timer;

/**
 * When a chunk is prepared, progress starts again from 0 and a new timer reports it.
 */
class PreparedListener implements MediaPlayer.OnPreparedListener {
    final AudioPlayer player;

    PreparedListener(AudioPlayer player) {
        this.player = player;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        player.maxProgress = 0;
        if (player.progressTimer != null) {
            // The previous chunk's timer is cancelled first, so it stops reporting before the new
            // one starts.
            player.progressTimer.cancel();
        }
        player.progressTimer = new Timer();
        player.progressTimer.schedule(new ProgressTask(this), 0, 100);
    }
}
