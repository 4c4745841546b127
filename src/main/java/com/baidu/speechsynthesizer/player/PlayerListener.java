/*
 * Callbacks from a player to the caller; each one passes the PlayerBase that raised the event, so
 * one listener can tell players apart.
 */
package com.baidu.speechsynthesizer.player;

/**
 * Implemented by the library's caller to hear of playback.
 */
public interface PlayerListener {
    void onPlayStart(PlayerBase player);

    void onPlayPause(PlayerBase player);

    void onPlayResume(PlayerBase player);

    void onPlayFinish(PlayerBase player);

    void onPlayError(PlayerBase player, int error);

    void onPlayProgressChange(PlayerBase player, int progress);
}
