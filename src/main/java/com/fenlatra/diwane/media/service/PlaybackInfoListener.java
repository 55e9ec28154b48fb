/*
 * Callback base for playback state changes; completion defaults to doing nothing.
 */
package com.fenlatra.diwane.media.service;

import android.support.v4.media.session.PlaybackStateCompat;

abstract public class PlaybackInfoListener {

    abstract public void onPlaybackStateChange(PlaybackStateCompat state);

    public void onPlaybackCompleted(){};
}
