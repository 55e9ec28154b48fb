package com.fenlatra.diwane.media.catalogs;

import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The catalogue of recorded poems. The media id of a recording is its poem's id as text. Each
 * recording knows its book, its audio file in the assets and the start time of each verse in ms.
 */
public class ZikrLibrary {
    private static final String ROOT = "root";
    private static final Map<String, MediaMetadataCompat> sMetadata = new LinkedHashMap<>();
    private static final Map<String, Integer> sBookIds = new LinkedHashMap<>();
    private static final Map<String, long[]> sTimestamps = new LinkedHashMap<>();

    static {
        add(101, 1, "قصيدة الفجر", "ديوان النور", new long[]{0, 1200, 2600, 3900});
        add(102, 1, "قصيدة البحر", "ديوان النور", new long[]{0, 1000, 2300, 3500});
        add(210, 2, "قصيدة الشكر", "ديوان الرحمة", new long[]{0, 1500, 2700, 4100});
        add(211, 2, "قصيدة الصبر", "ديوان الرحمة", new long[]{0, 1100, 2400, 3600});
    }

    private static void add(int poemId, int bookId, String title, String book, long[] timestamps) {
        String mediaId = String.valueOf(poemId);
        sMetadata.put(mediaId, new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "Diwane")
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, book)
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, "asset:///audio/" + mediaId + ".wav")
                .build());
        sBookIds.put(mediaId, bookId);
        sTimestamps.put(mediaId, timestamps);
    }

    public static String getRoot() {
        return ROOT;
    }

    public static List<MediaBrowserCompat.MediaItem> getMediaItems() {
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        for (String mediaId : sMetadata.keySet()) {
            items.add(getMediaItem(mediaId));
        }
        return items;
    }

    /**
     * The recorded poems of a book, in order.
     */
    public static List<MediaBrowserCompat.MediaItem> getMediaItems(int bookId) {
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : sBookIds.entrySet()) {
            if (entry.getValue() == bookId) {
                items.add(getMediaItem(entry.getKey()));
            }
        }
        return items;
    }

    /**
     * The recorded poems among the comma-separated poem ids, in the order given.
     */
    public static List<MediaBrowserCompat.MediaItem> getMediaItems(String ids) {
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        for (String id : ids.split(",")) {
            MediaBrowserCompat.MediaItem item = getMediaItem(id.trim());
            if (item != null) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * The playable item of a poem, or null when it has no recording.
     */
    public static MediaBrowserCompat.MediaItem getMediaItem(String mediaId) {
        MediaMetadataCompat metadata = sMetadata.get(mediaId);
        return metadata == null ? null : new MediaBrowserCompat.MediaItem(metadata.getDescription(),
                MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
    }

    public static MediaMetadataCompat getMetadata(String mediaId) {
        return sMetadata.get(mediaId);
    }

    /**
     * The start time of each verse of a recording, or none for an unknown one.
     */
    public static long[] getTimestamps(String mediaId) {
        long[] timestamps = sTimestamps.get(mediaId);
        return timestamps == null ? new long[]{} : timestamps;
    }
}
