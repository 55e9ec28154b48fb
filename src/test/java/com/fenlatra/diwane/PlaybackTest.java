/*
 * Drives audio playback end to end: taps in SingleActivity play poems, books and favourites, the
 * view model's playlist and playing poem change, and the session of the bound MediaPlaybackService
 * publishes its queue, state and notification. Because the session answers through callbacks,
 * checks on session state use waitFor until a condition holds, while checks on the view model's
 * playlist right after a tap are immediate. Playing the first book gives media ids 101 and 102,
 * the second book 210 and 211, and these four are all the recordings the service browses.
 */
package com.fenlatra.diwane;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.fenlatra.diwane.adapter.PlayingVerseListAdapter;
import com.fenlatra.diwane.media.service.MediaPlaybackService;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlaybackTest extends AppTestCase {

    /**
     * Reads the playlist held by the view model; it assumes the LiveData already holds a list,
     * since a null value would throw on iteration.
     */
    private List<String> playlistIds() {
        List<String> ids = new ArrayList<>();
        for (MediaBrowserCompat.MediaItem item : viewModel.getPlaylist().getValue()) {
            ids.add(item.getMediaId());
        }
        return ids;
    }

    /**
     * The media ids of the session's queue, as a controller of the session sees them.
     */
    private List<String> sessionQueueIds() {
        List<String> ids = new ArrayList<>();
        // A new controller on each call reads the queue the session last published, independently
        // of the view model; a null queue, as before anything is queued, counts as empty.
        List<MediaSessionCompat.QueueItem> queue = new MediaControllerCompat(activity, service.getSessionToken()).getQueue();
        for (MediaSessionCompat.QueueItem item : queue == null ? new ArrayList<MediaSessionCompat.QueueItem>() : queue) {
            ids.add(item.getDescription().getMediaId());
        }
        return ids;
    }

    private int playingPoemId() {
        // 0 stands for no playing poem, so a wait that compares with a real id goes on until a
        // poem is set.
        return viewModel.getCurrentPlayingPoem().getValue() == null ? 0 : viewModel.getCurrentPlayingPoem().getValue().getId();
    }

    /**
     * idle after the click lets work posted by the click run before the next check.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private void openPoem(int book, int poem) {
        tapRow(book);
        tapRow(poem);
    }

    @Test
    public void aPoemPlaysFromItsSheetAndAnotherIsAddedToThePlaylist() throws InterruptedException {
        openPoem(0, 0);
        // Play from the poem's sheet starts the first poem, id 101, and opens the player sheet.
        tapSheetRow(R.id.action_menu_poem, R.id.play_poem_linearlayout);
        waitFor(() -> hasPlayed() && playingPoemId() == 101);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottomSheet).getVisibility());
        assertEquals("قصيدة الفجر", ((TextView) activity.findViewById(R.id.playing_title)).getText().toString());
        assertEquals(4, ((RecyclerView) activity.findViewById(R.id.rview_playing_poemcontent)).getAdapter().getItemCount());

        // next_poem moves the poem view to the second poem before its sheet adds it, so the
        // playlist grows from 101 to 101 then 102.
        click(R.id.next_poem);
        tapSheetRow(R.id.action_menu_poem, R.id.addto_playlist_poem_linearlayout);
        assertEquals("Added to the playlist", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("101", "102"), playlistIds());
        // The session learns of the queue later than the view model does, hence the wait.
        waitFor(() -> sessionQueueIds().equals(List.of("101", "102")));
    }

    @Test
    public void aBookPlaysAndAnotherBookIsAdded() throws InterruptedException {
        tapRow(0);
        tapSheetRow(R.id.action_menu_book, R.id.play_book_linearlayout);
        // Only after playback has started does the test go back to the second book, whose two
        // recorded poems are appended behind 101 and 102.
        waitFor(this::hasPlayed);
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        tapRow(1);
        tapSheetRow(R.id.action_menu_book, R.id.addto_playlist_book_linearlayout);
        assertEquals("Added to the playlist", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("101", "102", "210", "211"), playlistIds());
        waitFor(() -> sessionQueueIds().equals(List.of("101", "102", "210", "211")));
    }

    @Test
    public void aBookSheetLeftOpenAcrossARecreationStillPlays() throws InterruptedException {
        click(R.id.repeat_button);
        tapRow(0);
        // The book's sheet is opened and left open while the activity is recreated; tapSheetRow is
        // then given only the row id, as no menu needs opening.
        menu(R.id.action_menu_book);
        recreate();
        tapSheetRow(R.id.play_book_linearlayout);
        waitFor(() -> hasPlayed() && playingPoemId() == 101);
        assertEquals(List.of("101", "102"), playlistIds());
    }

    @Test
    public void theFavouritesPlay() throws InterruptedException {
        menu(R.id.action_favourite);
        tapSheetRow(R.id.action_menu_book, R.id.play_book_linearlayout);
        waitFor(this::hasPlayed);
        // Playing the favourites queues 101 and 210, in that order.
        assertEquals(List.of("101", "210"), playlistIds());
        waitFor(() -> sessionQueueIds().equals(List.of("101", "210")));
    }

    @Test
    public void aPoemWithoutARecordingShowsTheSheetAndQueuesNothing() {
        // The third poem of the first book, which has no recording.
        openPoem(0, 2);
        tapSheetRow(R.id.action_menu_poem, R.id.play_poem_linearlayout);
        // No waitFor here: with nothing to play, both lists are checked right away and must be
        // empty while the player sheet still shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottomSheet).getVisibility());
        assertTrue(playlistIds().isEmpty());
        assertTrue(sessionQueueIds().isEmpty());
    }

    @Test
    public void theRecitedVerseFollowsThePositionAndATapSeeksToAVerse() throws InterruptedException {
        click(R.id.repeat_button);
        openPoem(0, 0);
        tapSheetRow(R.id.action_menu_poem, R.id.play_poem_linearlayout);
        waitFor(() -> playbackState() == PlaybackStateCompat.STATE_PLAYING);
        // Pausing keeps the position from moving on, so the position read after each seek is the
        // one the tap set.
        click(R.id.play_pause_button);
        waitFor(() -> playbackState() == PlaybackStateCompat.STATE_PAUSED);
        RecyclerView verses = activity.findViewById(R.id.rview_playing_poemcontent);
        PlayingVerseListAdapter adapter = (PlayingVerseListAdapter) verses.getAdapter();

        // Tapping a verse in the playing list seeks to it; the wait ends when the adapter marks
        // verse 2 as current, and the state's position must then read 2600 milliseconds.
        row(verses, 2).findViewById(R.id.verse).performClick();
        waitFor(() -> adapter.getCurrentVersePosition() == 2);
        assertEquals(2600, viewModel.getCurrentPlaybackStateCompat().getValue().getPosition());
        row(verses, 1).findViewById(R.id.verse).performClick();
        waitFor(() -> adapter.getCurrentVersePosition() == 1);
        // The current verse is drawn in the primary colour.
        assertEquals(activity.getColor(R.color.colorPrimary),
                ((TextView) row(verses, 1).findViewById(R.id.verse)).getCurrentTextColor());
    }

    @Test
    public void theControlsActOnTheSession() throws InterruptedException {
        // One click sets repeat to repeat one, seen on the button now and, once playback starts,
        // in the session's repeat mode.
        click(R.id.repeat_button);
        assertEquals("Repeat one", ((TextView) activity.findViewById(R.id.repeat_button)).getText().toString());
        tapRow(0);
        tapSheetRow(R.id.action_menu_book, R.id.play_book_linearlayout);
        waitFor(() -> playbackState() == PlaybackStateCompat.STATE_PLAYING && playingPoemId() == 101);
        MediaControllerCompat controller = new MediaControllerCompat(activity, service.getSessionToken());
        assertEquals(PlaybackStateCompat.REPEAT_MODE_ONE, controller.getRepeatMode());

        click(R.id.play_pause_button);
        waitFor(() -> playbackState() == PlaybackStateCompat.STATE_PAUSED);
        // Next and previous act while paused and move the playing poem between 102 and 101, with
        // the player's title following.
        click(R.id.next_button);
        waitFor(() -> playingPoemId() == 102);
        assertEquals("قصيدة البحر", ((TextView) activity.findViewById(R.id.playing_title)).getText().toString());
        click(R.id.previous_button);
        waitFor(() -> playingPoemId() == 101);
        click(R.id.play_pause_button);
        waitFor(() -> playbackState() == PlaybackStateCompat.STATE_PLAYING);
    }

    @Test
    public void thePlaylistShowsTheQueueSkipsRemovesAndMovesItems() throws InterruptedException {
        click(R.id.repeat_button);
        tapRow(0);
        tapSheetRow(R.id.action_menu_book, R.id.play_book_linearlayout);
        // Playing the book and then adding the same book gives a queue with each poem twice: 101,
        // 102, 101, 102.
        tapSheetRow(R.id.action_menu_book, R.id.addto_playlist_book_linearlayout);
        waitFor(() -> sessionQueueIds().equals(List.of("101", "102", "101", "102")));
        RecyclerView playlist = activity.findViewById(R.id.rview_playlist);
        // The playing entry, row 0, is shown in bold.
        assertEquals(Typeface.BOLD, ((TextView) row(playlist, 0).findViewById(R.id.titre)).getTypeface().getStyle());

        row(playlist, 1).findViewById(R.id.playlist_item_layout).performClick();
        waitFor(() -> playingPoemId() == 102 && viewModel.getPlaylistCurrentIndex().getValue() == 1);
        assertEquals(Typeface.BOLD, ((TextView) row(playlist, 1).findViewById(R.id.titre)).getTypeface().getStyle());

        // Moving row 1 to row 3: from 101, 102, 101, 102 the entry at 1 is taken out, leaving 101,
        // 101, 102, and put back at index 3, giving 101, 101, 102, 102; the session must then
        // follow the same order.
        activity.mPlaylistTouchCallback.onMove(playlist, playlist.findViewHolderForAdapterPosition(1),
                playlist.findViewHolderForAdapterPosition(3));
        assertEquals(List.of("101", "101", "102", "102"), playlistIds());
        waitFor(() -> sessionQueueIds().equals(playlistIds()));

        // The result is unused; the call comes before the swipe so that position 0 has a holder
        // for findViewHolderForAdapterPosition.
        row(playlist, 0);
        activity.mPlaylistTouchCallback.onSwiped(playlist.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        // A left swipe on row 0 drops both 101 entries, not only the swiped one, leaving the two
        // 102 entries.
        assertEquals(List.of("102", "102"), playlistIds());
        waitFor(() -> sessionQueueIds().equals(List.of("102", "102")));
        // Tapping the second remaining row plays it: index 1, poem 102, the player's title equal
        // to that row's title, and that row in bold.
        row(playlist, 1).findViewById(R.id.playlist_item_layout).performClick();
        waitFor(() -> viewModel.getPlaylistCurrentIndex().getValue() == 1);
        assertEquals(102, playingPoemId());
        assertEquals(shown(row(playlist, 1), R.id.titre), shown(activity.findViewById(R.id.bottomSheet), R.id.playing_title));
        assertEquals(Typeface.BOLD, ((TextView) row(playlist, 1).findViewById(R.id.titre)).getTypeface().getStyle());
    }

    @Test
    public void aNotificationShowsThePlayingPoem() throws InterruptedException {
        // The second book's first poem.
        openPoem(1, 0);
        tapSheetRow(R.id.action_menu_poem, R.id.play_poem_linearlayout);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> {
            // Waits until the service's notification exists and its title is the playing poem's
            // title.
            Notification notification = shadowOf(notifications).getNotification(MediaPlaybackService.NOTIFICATION_ID);
            return notification != null && "قصيدة الشكر".equals(
                    String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        });
    }

    @Test
    public void aBrowserOfTheRootGetsEveryRecording() throws InterruptedException {
        List<String> ids = new ArrayList<>();
        // A one-element array lets the connection callback reach the browser that is still being
        // built in the same statement.
        MediaBrowserCompat[] browser = new MediaBrowserCompat[1];
        browser[0] = new MediaBrowserCompat(activity, new ComponentName(activity, MediaPlaybackService.class),
                new MediaBrowserCompat.ConnectionCallback() {
                    @Override
                    public void onConnected() {
                        // The root is only known once connected, so the subscription is made here.
                        browser[0].subscribe(browser[0].getRoot(), new MediaBrowserCompat.SubscriptionCallback() {
                            @Override
                            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
                                for (MediaBrowserCompat.MediaItem child : children) {
                                    ids.add(child.getMediaId());
                                }
                            }
                        });
                    }
                }, null);
        browser[0].connect();
        // The wait ends at the first loaded list, which must already hold the four recordings in
        // order.
        waitFor(() -> !ids.isEmpty());
        assertEquals(List.of("101", "102", "210", "211"), ids);
    }
}
