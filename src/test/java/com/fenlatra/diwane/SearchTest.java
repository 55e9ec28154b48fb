/*
 * Drives the search screen: each test opens SearchResultActivity from the main menu, submits
 * queries to it and checks the result rows, their context menu, and the tap that brings the main
 * activity back at the chosen verse. The main activity is stopped while the search shows and is
 * restarted only when a result is opened, as when one activity covers another.
 */
package com.fenlatra.diwane;

import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SearchTest extends AppTestCase {
    /**
     * Controller of the search activity built in openSearch, used by every test.
     */
    private ActivityController<SearchResultActivity> search;

    @Before
    public void openSearch() {
        menu(R.id.action_search);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Pausing, saving and stopping the main activity matches what happens when the search
        // activity starts on top of it.
        controller.pause().saveInstanceState(new Bundle()).stop();
        // The search activity is built from the very intent the menu started, not from a new one.
        search = Robolectric.buildActivity(SearchResultActivity.class, intent).setup();
        idle();
    }

    /**
     * Submits a query, which the system hands to the searchable activity.
     */
    private RecyclerView find(String query) {
        // newIntent delivers the query to the search activity already running rather than building
        // another.
        search.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
        idle();
        return search.get().findViewById(R.id.rview_searchresult);
    }

    private static String shownText(View row, int id) {
        // Whitespace is collapsed so multi-line verses compare with one-line strings.
        return ((TextView) row.findViewById(id)).getText().toString().replaceAll("\\s+", " ");
    }

    @Test
    public void aSearchListsTheVersesThatMatchInTextOrTranscriptionWithTheirPoemNames() {
        // An Arabic query and its transcription must give the same two results in the same order,
        // each from a different poem, while the label for the empty case stays hidden.
        for (String query : new String[]{"صبر", "sabr"}) {
            RecyclerView results = find(query);
            assertEquals(2, results.getAdapter().getItemCount());
            assertEquals("أمشي بصبر والأمل رفيقي", shownText(row(results, 0), R.id.verse_search));
            assertEquals("قصيدة الطريق", shownText(row(results, 0), R.id.poem_search));
            assertEquals("قصيدة الصبر", shownText(row(results, 1), R.id.poem_search));
            assertEquals(View.INVISIBLE, search.get().findViewById(R.id.search_mode).getVisibility());
        }
    }

    @Test
    public void aSearchWithoutMatchesShowsTheToastAndTheLabel() {
        // With no match the list is empty, a toast says so and the search_mode label turns
        // visible.
        assertEquals(0, find("xyz").getAdapter().getItemCount());
        assertEquals("No result found", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, search.get().findViewById(R.id.search_mode).getVisibility());
    }

    @Test
    public void aResultIsSharedAndCopiedFromItsMenu() {
        View verse = row(find("البحر"), 0).findViewById(R.id.verse_search);
        // Item 1 shares through a chooser whose EXTRA_INTENT carries the send intent; item 2
        // copies the verse.
        contextMenu(verse, 1);
        Intent chooser = shadowOf(search.get()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("البحر واسع والموج يعلو", share.getStringExtra(Intent.EXTRA_TEXT));

        contextMenu(verse, 2);
        ClipboardManager clipboard = (ClipboardManager) search.get().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("البحر واسع والموج يعلو", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aTapOpensThePoemAtThatVerse() {
        row(find("sabr"), 1).findViewById(R.id.verse_search).performClick();
        Intent intent = shadowOf(search.get()).getNextStartedActivity();
        assertEquals(SingleActivity.class.getName(), intent.getComponent().getClassName());
        // The started intent is handed to the stopped main activity, which restarts, receives it
        // through newIntent and resumes.
        controller.restart().newIntent(intent).resume();
        idle();
        assertTrue(screen() instanceof PoemContentFragment);
        assertEquals("قصيدة الصبر", text(R.id.poem_title));
        // 1 is the row of the matched verse in its poem, where the poem view is to scroll.
        assertEquals(1, screen().getArguments().getInt("ScrollToPosition"));
    }

    @Test
    public void aSearchThatIsTheFirstUseOfTheDatabaseFindsVerses() {
        // Deleting the database file first, and requiring that it existed, makes this search the
        // first to open the database; a fresh search activity must still find the one match.
        assertTrue(activity.getDatabasePath("diwane.db").delete());
        SearchResultActivity first = Robolectric.buildActivity(SearchResultActivity.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "البحر")).setup().get();
        assertEquals(1, ((RecyclerView) first.findViewById(R.id.rview_searchresult)).getAdapter().getItemCount());
    }
}
