/*
 * Checks what can be done with a single verse and with favourite poems: the verse context menu in
 * the poem view and in the player, notes kept in shared preferences under VerseNotes as a JSON
 * object from verse keys to text, the bookmarks list built from those notes, and favourites kept
 * as a comma-separated id list under favoritePoems. Tests act through menus, sheets and dialogs,
 * then check both what is shown and what the preferences hold, so a change in the stored format
 * shows up here.
 */
package com.fenlatra.diwane;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VerseActionsTest extends AppTestCase {
    /**
     * The verse at row 1 of the first book's first poem, the one every menu check acts on.
     */
    private static final String DAWN_VERSE = "طلع الفجر على الوادي الجميل";

    /**
     * The default preferences, where the notes and favourites are read from.
     */
    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    private View verseRow(int position) {
        return row(view(R.id.rview_poemcontent), position);
    }

    private Intent startedChooserTarget() {
        // Each call takes the next started activity off the queue, so it must follow the action
        // that started it; the chooser carries the real intent in EXTRA_INTENT.
        return shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static Dialog dialog() {
        // The latest dialog shown, which after a menu item or a button is the note dialog just
        // opened.
        return ShadowDialog.getLatestDialog();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Shares, copies, reports and notes a verse from its menu, as both verse lists offer.
     */
    private void checkVerseMenu(View verse) {
        // Item 1 shares, 2 copies, 3 starts a mail reporting the verse, 4 opens the note dialog
        // with the poem title and the verse.
        contextMenu(verse, 1);
        Intent share = startedChooserTarget();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(DAWN_VERSE, share.getStringExtra(Intent.EXTRA_TEXT));

        contextMenu(verse, 2);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(DAWN_VERSE, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        contextMenu(verse, 3);
        Intent mail = startedChooserTarget();
        assertEquals("Verse to review", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("This verse may hold an error:\n" + DAWN_VERSE, mail.getStringExtra(Intent.EXTRA_TEXT));

        contextMenu(verse, 4);
        assertEquals("قصيدة الفجر", text(dialog(), R.id.diwaneTitle));
        assertEquals(DAWN_VERSE, text(dialog(), R.id.noteVerse));
    }

    @Test
    public void aVerseMenuInAPoemSharesCopiesReportsAndNotes() {
        tapRow(0);
        tapRow(0);
        // The menu check taken from row 1 of the poem view.
        checkVerseMenu(verseRow(1).findViewById(R.id.verse));
    }

    @Test
    public void aVerseMenuInThePlayingViewSharesCopiesReportsAndNotes() {
        tapRow(0);
        tapRow(0);
        // Playing the poem opens the player, whose row 1 holds the same verse.
        tapSheetRow(R.id.action_menu_poem, R.id.play_poem_linearlayout);
        checkVerseMenu(row(activity.findViewById(R.id.rview_playing_poemcontent), 1).findViewById(R.id.verse));
    }

    @Test
    public void aNoteIsSavedShownEditedEmptiedAndDeleted() {
        tapRow(0);
        tapRow(0);
        // Item 4 opens the note dialog for the verse at row 1.
        contextMenu(verseRow(1).findViewById(R.id.verse), 4);
        ((TextView) dialog().findViewById(R.id.verseComment)).setText("Beau vers");
        click(dialog(), R.id.saveNote);
        // The note for row 1 of poem 101 is stored under key 1011, and the bookmark icon shows on
        // that row only.
        assertEquals("{\"1011\":\"Beau vers\"}", preferences().getString("VerseNotes", null));
        assertEquals(View.VISIBLE, verseRow(1).findViewById(R.id.bookmark).getVisibility());
        assertEquals(View.GONE, verseRow(2).findViewById(R.id.bookmark).getVisibility());

        verseRow(1).findViewById(R.id.bookmark).performClick();
        assertEquals("Beau vers", text(dialog(), R.id.verse_note_display));
        click(dialog(), R.id.editNote);
        assertEquals("Beau vers", text(dialog(), R.id.verseComment));
        ((TextView) dialog().findViewById(R.id.verseComment)).setText("");
        click(dialog(), R.id.saveNote);
        // An emptied note is still saved, as an empty string, and the bookmark stays; only delete
        // removes the entry.
        assertEquals("{\"1011\":\"\"}", preferences().getString("VerseNotes", null));
        assertEquals(View.VISIBLE, verseRow(1).findViewById(R.id.bookmark).getVisibility());

        verseRow(1).findViewById(R.id.bookmark).performClick();
        click(dialog(), R.id.deleteNote);
        // Deleting leaves an empty JSON object and hides the bookmark.
        assertEquals("{}", preferences().getString("VerseNotes", null));
        assertEquals(View.GONE, verseRow(1).findViewById(R.id.bookmark).getVisibility());
    }

    @Test
    public void theBookmarksListNotedVersesEditOrDeleteTheirNotesAndOpenThem() {
        // The two notes are stored before the bookmarks screen opens, so its list is built from
        // them.
        preferences().edit().putString("VerseNotes", "{\"1011\":\"Dawn\",\"2112\":\"Night\"}").commit();
        menu(R.id.action_bookmarks);
        RecyclerView bookmarks = view(R.id.rview_bookmarks);
        // One row per note; row 0 is the dawn verse and row 1 the second note.
        assertEquals(2, bookmarks.getAdapter().getItemCount());
        assertEquals("قصيدة الفجر", shown(row(bookmarks, 0), R.id.poem_name));
        assertEquals(DAWN_VERSE, shown(row(bookmarks, 0), R.id.verse));
        assertEquals("Night", shown(row(bookmarks, 1), R.id.note));

        // On the verse, item 2 deletes the note: the row goes and its key leaves the preferences.
        contextMenu(row(bookmarks, 1).findViewById(R.id.verse), 2);
        assertEquals(1, bookmarks.getAdapter().getItemCount());
        assertFalse(preferences().getString("VerseNotes", null).contains("2112"));

        // On the note, item 1 edits it in the dialog, and saving refreshes the row.
        contextMenu(row(bookmarks, 0).findViewById(R.id.note), 1);
        assertEquals("Dawn", text(dialog(), R.id.verseComment));
        ((TextView) dialog().findViewById(R.id.verseComment)).setText("Dawn light");
        click(dialog(), R.id.saveNote);
        assertEquals("Dawn light", shown(row(bookmarks, 0), R.id.note));

        // Tapping a bookmarked verse opens its poem, scrolled to that verse's row.
        row(bookmarks, 0).findViewById(R.id.verse).performClick();
        idle();
        assertTrue(screen() instanceof PoemContentFragment);
        assertEquals("قصيدة الفجر", text(R.id.poem_title));
        assertEquals(1, screen().getArguments().getInt("ScrollToPosition"));
    }

    private Dialog poemSheet() {
        // Opens the poem's menu sheet and returns its dialog.
        menu(R.id.action_menu_poem);
        return sheet();
    }

    private int favouriteCount() {
        // Opens the favourites, counts them and goes back, so the caller stays on the screen it
        // was on.
        menu(R.id.action_favourite);
        assertEquals("Favourites", text(R.id.booktitle));
        int count = ((ListView) view(R.id.listview_bookcontent)).getCount();
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        return count;
    }

    @Test
    public void aFavouriteIsRemovedAndAddedBackAndTheFavouritesOpenAPoem() {
        tapRow(0);
        tapRow(0);
        // The first poem is a favourite by default, one of four, so its sheet offers removal and
        // hides adding.
        assertEquals(4, favouriteCount());
        Dialog sheet = poemSheet();
        assertEquals(View.GONE, sheet.findViewById(R.id.add_poem_toFavorite_linearlayout).getVisibility());
        click(sheet, R.id.remove_poem_fromFavorite_linearlayout);
        // Removing takes 101 out of the stored list; adding it back puts it at the end, after a
        // comma.
        assertFalse(preferences().getString("favoritePoems", "").contains("101"));
        assertEquals(3, favouriteCount());

        sheet = poemSheet();
        assertEquals(View.GONE, sheet.findViewById(R.id.remove_poem_fromFavorite_linearlayout).getVisibility());
        click(sheet, R.id.add_poem_toFavorite_linearlayout);
        assertTrue(preferences().getString("favoritePoems", "").endsWith(",101"));
        assertEquals(4, favouriteCount());

        menu(R.id.action_favourite);
        // The favourites list opens the poem at the tapped row.
        tapRow(2);
        assertEquals("قصيدة الشكر", text(R.id.poem_title));
    }

    @Test
    public void aFavouriteIsFoundAndRemovedByItsWholeIdAcrossARecreation() {
        // Default favourites are off and the list holds 1101 and 101, so 101 must be found and
        // removed as its own entry even though it also appears inside 1101.
        preferences().edit().putBoolean("defaultFavorite", false).putString("favoritePoems", "1101,101").commit();
        tapRow(0);
        tapRow(0);
        poemSheet();
        // The sheet is left open while the activity is recreated, and sheet() then reaches the
        // sheet shown again.
        recreate();
        Dialog sheet = sheet();
        assertEquals(View.GONE, sheet.findViewById(R.id.add_poem_toFavorite_linearlayout).getVisibility());
        click(sheet, R.id.remove_poem_fromFavorite_linearlayout);
        // Only the entry 101 goes and 1101 remains, and the next sheet offers adding 101 back.
        assertEquals("1101", preferences().getString("favoritePoems", ""));
        assertEquals(View.GONE, poemSheet().findViewById(R.id.remove_poem_fromFavorite_linearlayout).getVisibility());
    }
}
