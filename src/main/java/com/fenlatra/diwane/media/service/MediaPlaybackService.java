/*
 * Plays a queue of library items through ExoPlayer behind a media session, and serves a one-level
 * browse tree from ZikrLibrary. Queue commands from controllers reach CustomQueueEditor, which
 * keeps mZikrPlaylist (metadata) and mConcatenatingMediaSource (playable sources) in the same
 * order, so index i in one matches index i in the other. Preparing rebuilds the concatenated
 * source from the playlist and hands it to the player. The queue navigator and the notification
 * then read titles back from the playlist by the player's window index. Notification callbacks put
 * the service in the foreground when an ongoing notification appears, and stop it when the
 * notification is cancelled while the playlist is empty.
 */
package com.fenlatra.diwane.media.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.fenlatra.diwane.R;
import com.fenlatra.diwane.SingleActivity;
import com.fenlatra.diwane.media.catalogs.ZikrLibrary;
import com.fenlatra.diwane.media.service.notifications.MediaNotificationManager;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.util.ArrayList;
import java.util.List;

public class MediaPlaybackService extends MediaBrowserServiceCompat {

    public static final int NOTIFICATION_ID = 412;
    PlayerNotificationManager mPlayerNotificationManager;
    /**
     * Child sources in the same order as mZikrPlaylist; onPrepare replaces this object, so only
     * edits made after preparing reach the source the player holds.
     */
    ConcatenatingMediaSource mConcatenatingMediaSource;
    private MediaSessionConnector mMediaSessionConnector;
    private static final String CHANNEL_ID = "com.bayniasse";
    private static final String MY_MEDIA_ROOT_ID = "media_root_id";
    private static final String MY_EMPTY_MEDIA_ROOT_ID = "empty_root_id";

    private MediaSessionCompat mediaSession;

    private PlaybackStateCompat.Builder stateBuilder;
    /**
     * True from startForeground until stopForeground; it keeps repeated ongoing notifications from
     * starting the foreground state again.
     */
    private boolean mServiceInStartedState;

    private DefaultDataSourceFactory dataSourceFactory;
    private SimpleExoPlayer exoPlayer;

    private MediaNotificationManager mMediaNotificationManager;

    private PlayerAdapter mPlayback;
    /**
     * Queue metadata; once prepared, entry i describes player window i. When it is empty, the
     * notification may be hidden and the service may stop.
     */
    private List<MediaMetadataCompat> mZikrPlaylist = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();

        mediaSession = new MediaSessionCompat(this, "MediaPlaybackService");
        mConcatenatingMediaSource = new ConcatenatingMediaSource();
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        mServiceInStartedState = false;

        // Sets up MediaSessionConnector.
        mMediaSessionConnector = new MediaSessionConnector(mediaSession);
        // The connector forwards prepare, skip and queue-edit commands from controllers to these
        // inner classes.
        mMediaSessionConnector.setPlaybackPreparer(new UampPlaybackPreparer());
        mMediaSessionConnector.setQueueNavigator(new ZikrQueueNavigator(mediaSession));
        mMediaSessionConnector.setQueueEditor(new CustomQueueEditor());

        exoPlayer = new SimpleExoPlayer.Builder(this).build();
        // ExoPlayer pauses when audio output becomes noisy, such as when headphones are unplugged.
        exoPlayer.setHandleAudioBecomingNoisy(true);
        AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA)
                .setContentType(C.CONTENT_TYPE_MUSIC)
                .build();
        // Passing true makes the player request and manage audio focus itself.
        exoPlayer.setAudioAttributes(audioAttributes, true);
        mMediaSessionConnector.setPlayer(exoPlayer);
        // Must exist before any toMediaSource call, since every created source reads from this
        // factory.
        dataSourceFactory = new DefaultDataSourceFactory(this);

        mMediaNotificationManager = new MediaNotificationManager(this, mediaSession.getSessionToken(),
                new PlayerNotificationListener());
        // The manager is built and shown twice in onCreate; the first is taken off the player
        // before the second replaces it.
        mMediaNotificationManager.showNotificationForPlayer(exoPlayer);

        exoPlayer.addListener(new PlayerEventListener());

        // Browser clients can connect only after the session token is set.
        setSessionToken(mediaSession.getSessionToken());

        mMediaNotificationManager.hideNotification();
        mMediaNotificationManager = new MediaNotificationManager(this, mediaSession.getSessionToken(),
                new PlayerNotificationListener());
        mMediaNotificationManager.showNotificationForPlayer(exoPlayer);
    }

    /**
     * Wraps a single item's METADATA_KEY_MEDIA_URI in a progressive (single-file) source; no other
     * metadata is carried into playback.
     */
    public MediaSource toMediaSource(MediaMetadataCompat descriptionCompat){
        String mediaUri = descriptionCompat.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI);
        MediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(mediaUri));
        return mediaSource;
    }

    /**
     * Builds a fresh concatenation with one child per entry, in list order; an empty list yields
     * an empty source with no windows.
     */
    public ConcatenatingMediaSource toMediaSource(List<MediaMetadataCompat> zikrList){
        ConcatenatingMediaSource concatenatingMediaSource = new ConcatenatingMediaSource();
        for(int i = 0; i < zikrList.size(); i++){
            concatenatingMediaSource.addMediaSource(toMediaSource(zikrList.get(i)));
        }
        return concatenatingMediaSource;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Swiping the app's task away ends the service as well.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Teardown order: notification first, then the player is stopped and released, then the
        // session; exoPlayer is null afterwards.
        mMediaNotificationManager.onDestroy();
        exoPlayer.stop();
        exoPlayer.release();
        exoPlayer = null;
        mediaSession.release();
        Log.d("MediaPlaybackService", "MediaPlaybackService destroyed");
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        // Every caller gets the same root, with no extras, whatever its package or uid.
        return new BrowserRoot(ZikrLibrary.getRoot(), null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        // parentId is not consulted; any parent gets the full item list from ZikrLibrary.
        result.sendResult(ZikrLibrary.getMediaItems());
    }

    public class PlayerNotificationListener implements PlayerNotificationManager.NotificationListener {
        @Override
        public void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {
            // Only the first ongoing posting promotes the service; later updates of the same
            // notification pass through while the flag is set.
            if(ongoing && !mServiceInStartedState){
                // Starting the service keeps it alive after browser clients unbind, and
                // startForeground must follow promptly once it is started this way.
                ContextCompat.startForegroundService(MediaPlaybackService.this, new Intent(MediaPlaybackService.this, MediaPlaybackService.class));
                startForeground(notificationId, notification);
                mServiceInStartedState = true;
            }
        }

        @Override
        public void onNotificationCancelled(int notificationId, boolean dismissedByUser) {
            // Cancellation stops the service only when the queue is empty; with entries left, the
            // service keeps running.
            if(mZikrPlaylist.size() == 0){
                stopForeground(true);
                mServiceInStartedState = false;
                stopSelf();
            }
        }
    }

    private class PlayerEventListener implements Player.Listener{

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {

        }

        @Override
        public void onPlaybackStateChanged(int state) {
            // Buffering and ready show the notification; idle and ended hide it only when the
            // playlist is empty.
            switch (state) {
                case Player.STATE_BUFFERING:
                case Player.STATE_READY:
                    mMediaNotificationManager.showNotificationForPlayer(exoPlayer);
                    break;
                default:
                    if(mZikrPlaylist.size() == 0) {
                        mMediaNotificationManager.hideNotification();
                    }
            }
        }

        @Override
        public void onPlayerError(@NonNull PlaybackException playbackException) {
            ExoPlaybackException error = (ExoPlaybackException) playbackException;
            // Fallback text; only TYPE_SOURCE swaps in a more specific message, while the other
            // types just log their cause.
            String message = getResources().getString(R.string.generic_error);
            switch (error.type) {
                case ExoPlaybackException.TYPE_SOURCE:
                    message = getResources().getString(R.string.error_media_not_found);
                    Log.d("MEDIAPLAYBACK_SERVICE", "TYPE_SOURCE: " + error.getSourceException().getMessage());
                    break;
                case ExoPlaybackException.TYPE_RENDERER:
                    Log.d("MEDIAPLAYBACK_SERVICE", "TYPE_RENDERER: " + error.getRendererException().getMessage());
                    break;
                case ExoPlaybackException.TYPE_UNEXPECTED:
                    Log.d("MEDIAPLAYBACK_SERVICE", "TYPE_UNEXPECTED: " + error.getUnexpectedException().getMessage());
                    break;
                case ExoPlaybackException.TYPE_REMOTE:
                    Log.d("MEDIAPLAYBACK_SERVICE", "TYPE_REMOTE: " + error.getMessage());
                    break;
            }
            // A long toast is shown for every player error, whatever its type.
            Toast.makeText(MediaPlaybackService.this, message, Toast.LENGTH_LONG).show();
        }
    }

    private class CustomQueueEditor implements MediaSessionConnector.QueueEditor {

        @Override
        public void onAddQueueItem(Player player, MediaDescriptionCompat description) {

            // Appends to the end of both lists, so the new entry gets the same index in each.
            MediaMetadataCompat metaItem = ZikrLibrary.getMetadata(description.getMediaId());
            mZikrPlaylist.add(metaItem);

            MediaSource mediaSource = toMediaSource(metaItem);
            mConcatenatingMediaSource.addMediaSource(mediaSource);
        }

        @Override
        public void onAddQueueItem(Player player, MediaDescriptionCompat description, int index) {

            // Below 200 the index is a plain insert position; equal to the size means append, and
            // anything outside 0..size is ignored.
            if(index < 200){
                if(index < 0 || index > mZikrPlaylist.size()
                        || index > mConcatenatingMediaSource.getSize()){
                    return;
                }
                MediaMetadataCompat metaItem = ZikrLibrary.getMetadata(description.getMediaId());
                mZikrPlaylist.add(index, metaItem);

                MediaSource mediaSource = toMediaSource(metaItem);
                mConcatenatingMediaSource.addMediaSource(index, mediaSource);
            } else {
                // Indexes of 200 and above encode a move: digits 1-2 are the target, the rest the source
                String encoded = Integer.toString(index);
                // 200 to 999 have only three digits and are ignored.
                if(encoded.length() < 4){
                    return;
                }
                // The leading digit is discarded. Example: 10305 gives start = 3 and end = 5,
                // moving the entry at 5 to position 3.
                int start = Integer.parseInt(encoded.substring(1, 3));
                int end = Integer.parseInt(encoded.substring(3));

                if(!isValidQueuePosition(start) || !isValidQueuePosition(end)){
                    return;
                }

                // The entry moves as moveMediaSource moves its source, shifting the ones in
                // between, so the two lists stay in step.
                mZikrPlaylist.add(start, mZikrPlaylist.remove(end));

                mConcatenatingMediaSource.moveMediaSource(end, start);
            }

        }

        /**
         * A move needs an existing position in both lists, unlike an insert, which also accepts
         * the size.
         */
        private boolean isValidQueuePosition(int position) {
            return position >= 0 && position < mZikrPlaylist.size()
                    && position < mConcatenatingMediaSource.getSize();
        }

        @Override
        public boolean onCommand(Player player, String command, Bundle extras, ResultReceiver cb) {
            // No custom commands are handled; returning false lets the connector offer the command
            // elsewhere.
            return false;
        }

        @Override
        public void onRemoveQueueItem(Player player, MediaDescriptionCompat description) {

            // Every matching id is removed; the index steps back after a removal, so no entry is
            // skipped.
            for(int i = 0; i < mZikrPlaylist.size(); i++) {
                String mediaId = mZikrPlaylist.get(i).getDescription().getMediaId();
                if(mediaId.equals(description.getMediaId())){
                    mZikrPlaylist.remove(i);
                    mConcatenatingMediaSource.removeMediaSource(i--);
                }
            }
        }
    }

    private class UampPlaybackPreparer implements MediaSessionConnector.PlaybackPreparer {

        @Override
        public long getSupportedPrepareActions() {
            // These bits are what the connector reports to controllers as supported prepare
            // actions.
            return PlaybackStateCompat.ACTION_PREPARE |
                    PlaybackStateCompat.ACTION_PREPARE_FROM_MEDIA_ID |
                    PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID |
                    PlaybackStateCompat.ACTION_PREPARE_FROM_SEARCH |
                    PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH;
        }

        @Override
        public void onPrepare(boolean playWhenReady) {


            // Rebuilds the source from the playlist and stores it back into the field, so later
            // queue edits change the player's own source. For example, two entries queued before
            // preparing become windows 0 and 1.
            mConcatenatingMediaSource = toMediaSource(mZikrPlaylist);
            exoPlayer.setMediaSource(mConcatenatingMediaSource);
            // Without play(), the player is left prepared and paused at the start of the first
            // window.
            exoPlayer.prepare();

            if(playWhenReady){
                exoPlayer.play();
            }
        }

        @Override
        public void onPrepareFromMediaId(String mediaId, boolean playWhenReady, Bundle extras) {

        }

        @Override
        public void onPrepareFromSearch(String query, boolean playWhenReady, Bundle extras) {

        }

        @Override
        public void onPrepareFromUri(Uri uri, boolean playWhenReady, Bundle extras) {

        }

        @Override
        public boolean onCommand(Player player, String command, Bundle extras, ResultReceiver cb) {
            return false;
        }
    }

    private class DescriptionAdapter implements PlayerNotificationManager.MediaDescriptionAdapter{

        @Override
        public String getCurrentContentTitle(Player player) {
            int windowIndex = player.getCurrentWindowIndex();
            // Windows past the playlist's end, as while a removal is still reaching the player,
            // get an empty title.
            if(windowIndex < mZikrPlaylist.size())
            return (String) mZikrPlaylist.get(windowIndex).getDescription().getTitle();
            else return "";
        }

        @Nullable
        @Override
        public PendingIntent createCurrentContentIntent(Player player) {
            Intent intent = new Intent(MediaPlaybackService.this, SingleActivity.class);
            // Tapping the notification opens SingleActivity; FLAG_UPDATE_CURRENT reuses one
            // PendingIntent for request code 0 and refreshes its extras.
            return PendingIntent.getActivity(MediaPlaybackService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        @Nullable
        @Override
        public String getCurrentContentText(Player player) {

            int windowIndex = player.getCurrentWindowIndex();
            // Same window-to-playlist lookup as the title, returning the description line instead.
            if(windowIndex < mZikrPlaylist.size())
            return (String) mZikrPlaylist.get(windowIndex).getDescription().getDescription();
            else return "";
        }

        @Nullable
        @Override
        public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {
            // Returning null without using the callback means the notification shows no large
            // icon.
            return null;
        }
    }

    private class ZikrQueueNavigator extends TimelineQueueNavigator{

        public ZikrQueueNavigator(MediaSessionCompat mediaSession) {
            // 100 is the most queue items this navigator publishes to the session at once.
            super(mediaSession, 100);
        }

        @Override
        public MediaDescriptionCompat getMediaDescription(Player player, int windowIndex) {
            // A window beyond the playlist, as while a removal is still reaching the player,
            // gets an empty description; the player's next timeline publishes the right queue.
            if(windowIndex < mZikrPlaylist.size())
            return mZikrPlaylist.get(windowIndex).getDescription();
            else return new MediaDescriptionCompat.Builder().build();
        }
    }
}
