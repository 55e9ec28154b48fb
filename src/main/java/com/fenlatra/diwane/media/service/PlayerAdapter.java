package com.fenlatra.diwane.media.service;

/**
 * The type of MediaPlaybackService's unused mPlayback field; playback itself goes through
 * ExoPlayer and MediaSessionConnector.
 */
public abstract class PlayerAdapter {
}
