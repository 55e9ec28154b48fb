/*
 * Shows and hides a media playback notification for the service's player by wrapping ExoPlayer's
 * PlayerNotificationManager. The constructor binds a MediaControllerCompat to the session token
 * and builds the library manager with a fixed notification id, a channel, an icon and the caller's
 * listener. Calling showNotificationForPlayer attaches a player, which makes the library post and
 * refresh the notification as the player changes, and hideNotification detaches it. On each
 * refresh the inner adapter reads the title and subtitle from the session's current metadata
 * through the controller.
 */
package com.fenlatra.diwane.media.service.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import androidx.annotation.Nullable;

import com.fenlatra.diwane.R;
import com.fenlatra.diwane.SingleActivity;
import com.fenlatra.diwane.media.service.MediaPlaybackService;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;

public class MediaNotificationManager {

    private static final String TAG = MediaNotificationManager.class.getSimpleName();
    /**
     * Id under which the library posts the player notification; it is public, so code outside this
     * class can use the same id.
     */
    public static final int NOTIFICATION_ID = 412;
    private static final int REQUEST_CODE = 501;

    /**
     * Channel id handed to the builder, which creates the channel with the name and description
     * string resources set below.
     */
    private static final String CHANNEL_ID = "com.example.android.musicplayer.channel";

    private final MediaPlaybackService mService;
    private final NotificationManager mPlatformNotificationManager;
    /**
     * Assigned inside a try block, so it cannot be final, and it stays null if the controller
     * constructor throws.
     */
    private MediaControllerCompat mMediaController;
    private final PlayerNotificationManager mPlayerNotificationManager;
    private final MediaSessionCompat.Token mSessionToken;
    private final PlayerNotificationManager.NotificationListener mNotificationListener;

    public MediaNotificationManager(MediaPlaybackService service,
                                    MediaSessionCompat.Token sessionToken,
                                    PlayerNotificationManager.NotificationListener notificationListener) {
        mService = service;
        mSessionToken = sessionToken;
        mNotificationListener = notificationListener;

        mPlatformNotificationManager =
                (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);

        // Binding to the session token lets the adapter read whatever metadata the session
        // publishes, without a direct reference to the session itself.
        try {
            mMediaController = new MediaControllerCompat(mService, mSessionToken);
        } catch (Exception e) {
            e.printStackTrace();
        }



        // The listener passed in receives the library's notification posted and cancelled
        // callbacks, and the adapter supplies the text, the intent and the icon for each update.
        mPlayerNotificationManager =
                new PlayerNotificationManager.Builder(
                        mService, NOTIFICATION_ID,
                        CHANNEL_ID).setChannelNameResourceId(R.string.notification_channel)
                        .setChannelDescriptionResourceId(R.string.notification_channel_description)
                        .setMediaDescriptionAdapter(new DescriptionAdapter())
                        .setNotificationListener(mNotificationListener).build();
        // Linking the session token gives the notification a media style tied to this session, so
        // system media controls act on the same session.
        mPlayerNotificationManager.setMediaSessionToken(mSessionToken);
        mPlayerNotificationManager.setSmallIcon(R.drawable.ciniass);
        // The rewind and fast-forward actions are left out of the notification.
        mPlayerNotificationManager.setUseRewindAction(false);
        mPlayerNotificationManager.setUseFastForwardAction(false);
    }

    /**
     * Setting a null player detaches it, and the library then cancels the notification it posted.
     */
    public void hideNotification() {
        mPlayerNotificationManager.setPlayer(null);
    }

    /**
     * Attaching a player replaces any earlier one and starts the posting and refreshing of the
     * notification for its state changes.
     */
    public void showNotificationForPlayer(Player player) {
        mPlayerNotificationManager.setPlayer(player);
    }

    public void onDestroy() {
        Log.d(TAG, "onDestroy: ");

    }

    /**
     * Called by the library every time it rebuilds the notification, so each value reflects the
     * session state at that moment.
     */
    private class DescriptionAdapter implements PlayerNotificationManager.MediaDescriptionAdapter{



        @Override
        public CharSequence getCurrentContentTitle(Player player) {
            // Takes the title from the session metadata's description, so the session needs
            // metadata set before the notification is first built.
            return mMediaController.getMetadata().getDescription().getTitle();
        }

        @Nullable
        @Override
        public PendingIntent createCurrentContentIntent(Player player) {
            Intent launchActivity = new Intent(mService, SingleActivity.class);

            // Request code 0 and no flags: an equal intent yields the same PendingIntent on every
            // call, and tapping the notification opens SingleActivity.
            return PendingIntent.getActivity(mService, 0, launchActivity, 0);
        }

        @Nullable
        @Override
        public CharSequence getCurrentContentText(Player player) {
            // The metadata subtitle becomes the notification's second line.
            return mMediaController.getMetadata().getDescription().getSubtitle();
        }

        @Nullable
        @Override
        public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {
            // Returns a bitmap decoded synchronously from the same drawable as the small icon; the
            // callback is never used, so no artwork is loaded later.
            return BitmapFactory.decodeResource(mService.getResources(), R.drawable.ciniass);



        }
    }


}
