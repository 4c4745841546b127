/*
 * Handles MediaPlayer errors for an AudioPlayer by stopping playback first and only then passing
 * the error code to the player's listener.
 */
package com.baidu.speechsynthesizer.player;

import android.media.MediaPlayer;

/**
 * Stops the player on a MediaPlayer error and tells the listener its code.
 */
class ErrorListener implements MediaPlayer.OnErrorListener {
    final AudioPlayer player;

    ErrorListener(AudioPlayer player) {
        this.player = player;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        player.stop(false, false);
        player.listener.onPlayError(player, what);
        // Returning true marks the error as handled, so MediaPlayer does not go on to call its
        // completion listener.
        return true;
    }
}
