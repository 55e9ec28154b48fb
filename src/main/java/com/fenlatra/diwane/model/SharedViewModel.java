/*
 * Holds UI and playback state shared across screens as LiveData, including the selected book and
 * poem, the playing poem, the search query, the playing verse and its timestamps, the playback
 * state, the transcription toggle and a playlist with its current index. The constructor seeds
 * most of these with non-null values and starts a loop on the main looper. Every 100 ms that loop
 * estimates the playback position from the last PlaybackStateCompat and publishes it to
 * mediaPosition only when the value changed. onCleared ends the loop. Every setter uses setValue,
 * so callers must be on the main thread.
 */
package com.fenlatra.diwane.model;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SharedViewModel extends ViewModel {
    private MutableLiveData<Book> currentBook= new MutableLiveData<>();
    private MutableLiveData<Book> currentPoem= new MutableLiveData<>();
    private MutableLiveData<Book> currentPlayingPoem= new MutableLiveData<>();
    private MutableLiveData<String> searchQuery= new MutableLiveData<>();
    private MutableLiveData<Integer>  playingVersePosition= new MutableLiveData<>();
    private MutableLiveData<long[]> playingPoemTimestamps= new MutableLiveData<>();
    private MutableLiveData<PlaybackStateCompat> currentPlaybackStateCompat =
            new MutableLiveData<>();
    /**
     * Package-private, and written both by the polling loop and by setCurrentPlayingTime, so the
     * later write wins until the next tick.
     */
    MutableLiveData<Long> mediaPosition = new MutableLiveData<>();
    /**
     * Stays -1 until the first set, and as a plain field it notifies no observer when it changes.
     */
    private int bottomSheetState=-1;
    /**
     * A plain int rather than LiveData, so a change is seen only by code that reads it afterwards.
     */
    private int repeatMode=PlaybackStateCompat.REPEAT_MODE_NONE;
    private MutableLiveData<Boolean> showTranscription = new MutableLiveData<>();
    private MutableLiveData<List<MediaBrowserCompat.MediaItem>> playlist = new MutableLiveData<>();
    private MutableLiveData<Integer> playlistCurrentIndex = new MutableLiveData<>();
    //Handler permettant de faire la boucle infini de la recuperation de la position de lecture
    private Handler handler;
    /**
     * Checked at the end of each tick, and once false, the loop stops rescheduling itself.
     */
    Boolean updatePosition;

    public SharedViewModel() {
        // Seeding the list keeps addQueueItem, removeQueueItem and swapQueueItem from reading a
        // null playlist.
        playlist.setValue(new ArrayList<>());
        playlistCurrentIndex.setValue(0);
        handler= new Handler(Looper.getMainLooper());
        mediaPosition.setValue(0L);
        updatePosition= true;
        // The handler and mediaPosition are set just above because the first tick reads both, and
        // that tick runs 100 ms later on the main looper.
        checkPlaybackPosition();
        playingVersePosition.setValue(0);
        playingPoemTimestamps.setValue(new long[]{});
        showTranscription.setValue(false);
    }

    public void setPlaylistCurrentIndex(Integer pos){
        playlistCurrentIndex.setValue(pos);
    }

    public MutableLiveData<Integer> getPlaylistCurrentIndex(){
        return  playlistCurrentIndex;
    }

    public LiveData<List<MediaBrowserCompat.MediaItem>> getPlaylist(){
        return playlist;
    }
    public void setPlaylist(List<MediaBrowserCompat.MediaItem> playlist){
        this.playlist.setValue(playlist);
    }

    public void setCurrentBook(Book book) {
        // The book must not be null, since equals is called on it, and an equal book is not
        // republished, so observers see no repeat update.
        if(!book.equals(currentBook.getValue())){
            currentBook.setValue(book);
        }
    }

    public void setCurrentPoem(Book book) {
        if(!book.equals(currentPoem.getValue())){
            currentPoem.setValue(book);
        }
    }

    public void setPlayingVersePosition(Integer pos) {
        // Same guard as setCurrentBook: pos must be non-null, and an unchanged position does not
        // notify observers.
        if(!pos.equals(playingVersePosition.getValue())){
            playingVersePosition.setValue(pos);
        }
    }

    public void setPlayingPoemTimestamps(long[] timestamps) {
        playingPoemTimestamps.setValue(timestamps);
    }

    /**
     * Unlike setCurrentPoem there is no equality check, so observers are notified on every call,
     * even for the same book.
     */
    public void setCurrentPlayingPoem(Book book) {
            currentPlayingPoem.setValue(book);
    }

    public void setSearchQuery(String text){
        searchQuery.setValue(text);
    }

    public void setCurrentPlayingTime(Long playingTime) {
        mediaPosition.setValue(playingTime);
    }

    public void setCurrentPlaybackState(PlaybackStateCompat playbackState){
        currentPlaybackStateCompat.setValue(playbackState);
    }

    public LiveData<Book> getCurrentBook() {
        return currentBook;
    }

    public LiveData<Book> getCurrentPoem() {
        return currentPoem;
    }

    public LiveData<Book> getCurrentPlayingPoem() {
        return currentPlayingPoem;
    }

    public MutableLiveData<String> getSearchQuery() {
        return searchQuery;
    }

    public MutableLiveData<Long> getCurrentPlayingTime() {
        return mediaPosition;
    }

    public MutableLiveData<Integer> getPlayingVersePosition() {
        return playingVersePosition;
    }

    public MutableLiveData<long[]> getPlayingPoemTimestamps() {
        return playingPoemTimestamps;
    }

    public MutableLiveData<Boolean> getShowTranscription() {
        return showTranscription;
    }
    public void setShowTranscription(boolean show) {
        showTranscription.setValue(show);
    }

    public MutableLiveData<PlaybackStateCompat> getCurrentPlaybackStateCompat() {
        return currentPlaybackStateCompat;
    }

    /**
     * The held list is changed in place and then set again as the same reference, and that second
     * set is what notifies observers.
     */
    public void addQueueItem(MediaBrowserCompat.MediaItem description) {
        List<MediaBrowserCompat.MediaItem>  playlist= this.playlist.getValue();
        playlist.add(description);
        this.playlist.setValue(playlist);
    }

    public void removeQueueItem(int position) {
        List<MediaBrowserCompat.MediaItem>  playlist= this.playlist.getValue();
        // Removes by index, because the argument is an int, and an index outside 0 to size-1
        // throws IndexOutOfBoundsException.
        playlist.remove(position);
        this.playlist.setValue(playlist);
    }

    public void swapQueueItem(int position,int crossPosition) {
        // Example: for [A,B,C,D] with position 0 and crossPosition 2, removing A gives [B,C,D],
        // and inserting it at 2 gives [B,C,A,D].
        List<MediaBrowserCompat.MediaItem>  playlist= this.playlist.getValue();
        // The item moves as the session's queue moves it, shifting the ones in between.
        playlist.add(crossPosition, playlist.remove(position));
        this.playlist.setValue(playlist);
    }

    public void emptyQueueItem() {
        // A new list is installed rather than clearing the old one, so any reference obtained
        // earlier keeps its items.
        this.playlist.setValue(new ArrayList<>());
    }

    public void skipToQueueItemPlaylist(int queueIndex) {
        // It has the same effect as setPlaylistCurrentIndex, and it does not check the index
        // against the playlist size.
        this.playlistCurrentIndex.setValue(queueIndex);
    }

    public void skipToPreviousPlaylist(){

    }

    public void skipToNextPlaylist() {

    }

    /**
     * Posts one runnable to run 100 ms later. Each run posts the next one while updatePosition
     * holds, so a single chain of ticks exists at a time.
     */
    private boolean checkPlaybackPosition() {
        return handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Long currentPosition = currentPlayBackPosition();

                // Objects.equals tolerates null, and skipping equal values keeps observers quiet
                // while playback is paused.
                if (!Objects.equals(mediaPosition.getValue(), currentPosition)) {
                    mediaPosition.setValue(currentPosition);
                }

                if (updatePosition) {
                    checkPlaybackPosition();
                }
            }
        }, 100);
    }

    /**
     * Chooses between three cases: no state yet, playing, and any other state.
     */
    private Long currentPlayBackPosition() {
        PlaybackStateCompat currentPlaybackStateValue = currentPlaybackStateCompat.getValue();
        if (currentPlaybackStateValue == null) {
            // With no playback state received, the current value is returned, so the tick
            // publishes nothing.
            return mediaPosition.getValue();
        } else if (currentPlaybackStateValue.getState() == PlaybackStateCompat.STATE_PLAYING) {
            // Extrapolates from the last reported position. For example, 10000 ms reported 2000 ms
            // ago at speed 1.0 gives 12000, and at speed 2.0 gives 14000, with the cast dropping
            // any fraction.
            Long currentPosition = (long) (currentPlaybackStateValue.getPosition()
                    + (SystemClock.elapsedRealtime()
                    - currentPlaybackStateValue.getLastPositionUpdateTime())
                    * currentPlaybackStateValue.getPlaybackSpeed());
            return currentPosition;
        }
        // In paused, stopped, buffering and every other non-playing state, the position is
        // reported as is, with no extrapolation.
        return currentPlaybackStateValue.getPosition();
    }

    public int getBottomSheetState() {
        return bottomSheetState;
    }

    public void setBottomSheetState(int bottomSheetState) {
        this.bottomSheetState = bottomSheetState;
    }

    public int getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // A tick that is already posted still runs once more, but it does not schedule another.
        updatePosition =false;
    }
}
