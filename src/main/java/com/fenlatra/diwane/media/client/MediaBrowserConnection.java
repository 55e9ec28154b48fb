package com.fenlatra.diwane.media.client;

import android.content.ComponentName;
import android.content.Context;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.fenlatra.diwane.media.service.MediaPlaybackService;
import com.fenlatra.diwane.media.service.PlaybackInfoListener;

import java.util.List;

/**
 * The app's one connection to MediaPlaybackService: a MediaBrowserCompat and, once connected,
 * the MediaControllerCompat through which the screens edit the queue and control playback.
 * Playback state changes of the session go to the PlaybackInfoListener.
 */
public class MediaBrowserConnection {
    private static MediaBrowserConnection sInstance;
    private final Context mContext;
    private final MediaBrowserCompat mMediaBrowser;
    private MediaControllerCompat mMediaController;
    private PlaybackInfoListener mPlaybackInfoListener;

    private final MediaControllerCompat.Callback mControllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            if (mPlaybackInfoListener != null && state != null) {
                mPlaybackInfoListener.onPlaybackStateChange(state);
            }
        }
    };

    private MediaBrowserConnection(Context context) {
        mContext = context;
        mMediaBrowser = new MediaBrowserCompat(context, new ComponentName(context, MediaPlaybackService.class),
                new MediaBrowserCompat.ConnectionCallback() {
                    @Override
                    public void onConnected() {
                        mMediaController = new MediaControllerCompat(mContext, mMediaBrowser.getSessionToken());
                        mMediaController.registerCallback(mControllerCallback);
                        mControllerCallback.onPlaybackStateChanged(mMediaController.getPlaybackState());
                    }
                }, null);
    }

    public static MediaBrowserConnection getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MediaBrowserConnection(context.getApplicationContext());
        }
        return sInstance;
    }

    public void connect() {
        mMediaBrowser.connect();
    }

    public void disconnect() {
        if (mMediaController != null) {
            mMediaController.unregisterCallback(mControllerCallback);
            mMediaController = null;
        }
        mMediaBrowser.disconnect();
    }

    public void setPlaybackInfoListener(PlaybackInfoListener listener) {
        mPlaybackInfoListener = listener;
    }

    public void addQueueItem(MediaBrowserCompat.MediaItem item) {
        mMediaController.addQueueItem(item.getDescription());
    }

    public void removeQueueItem(MediaBrowserCompat.MediaItem item) {
        mMediaController.removeQueueItem(item.getDescription());
    }

    /**
     * Moves an item of the queue from one place to another. The service reads a move from an add
     * at an index of 200 or more: a leading 1, the target on two digits, then the source.
     */
    public void moveQueueItem(MediaBrowserCompat.MediaItem item, int from, int to) {
        mMediaController.addQueueItem(item.getDescription(),
                Integer.parseInt(String.format("1%02d%d", to, from)));
    }

    /**
     * Removes every item of the session's queue.
     */
    public void emptyQueueItem() {
        List<MediaSessionCompat.QueueItem> queue = mMediaController.getQueue();
        if (queue != null) {
            for (MediaSessionCompat.QueueItem item : queue) {
                mMediaController.removeQueueItem(item.getDescription());
            }
        }
    }

    public MediaControllerCompat.TransportControls getTransportControls() {
        return mMediaController.getTransportControls();
    }
}
