/*
 * Drives the browsing screens through the running activity and checks what they show: the book
 * list, a book's poem list, a poem's verses with next and previous, and the three display modes of
 * the transcription setting. Each test taps rows or menu items through the AppTestCase helpers and
 * reads the shown text back from the views, so assertions compare plain strings.
 */
package com.fenlatra.diwane;

import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenlatra.diwane.adapter.ListVerseAdapter;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class BrowseTest extends AppTestCase {

    /**
     * Asks the list's adapter for a fresh row at the position, with no view to reuse, so the
     * result does not depend on which rows the ListView has laid out; the text is then read from
     * the child with the given id.
     */
    private String bookRow(int position, int id) {
        ListView list = view(R.id.listview_bookcontent);
        return shown(list.getAdapter().getView(position, null, list), id);
    }

    /**
     * Runs of whitespace, such as a line break inside a verse, collapse to one space so a verse
     * compares equal to a one-line string; null passes through, which lets a test assert that a
     * hidden view shows nothing.
     */
    private String verse(int position, int id) {
        String text = shown(row(view(R.id.rview_poemcontent), position), id);
        return text == null ? null : text.replaceAll("\\s+", " ");
    }

    private static float textSize(RecyclerView.ViewHolder row) {
        return ((TextView) row.itemView.findViewById(R.id.verse)).getTextSize();
    }

    @Test
    public void theStartShowsTheBooks() {
        assertTrue(screen() instanceof HomeFragment);
        // Two books at the start; the next test's tapRow(1) opens the second of them.
        assertEquals(2, ((ListView) view(R.id.listview_bookcontent)).getCount());
        assertEquals("ديوان النور", bookRow(0, R.id.bookname));
        assertEquals("ديوان الرحمة", bookRow(1, R.id.bookname));
    }

    @Test
    public void aBookShowsItsPoemsAndBackReturnsToTheBooks() {
        tapRow(1);
        assertTrue(screen() instanceof BookContentFragment);
        assertEquals("ديوان الرحمة", text(R.id.booktitle));
        assertEquals(3, ((ListView) view(R.id.listview_bookcontent)).getCount());
        assertEquals("قصيدة الشكر", bookRow(0, R.id.ptitle));
        assertEquals("الشكر لله على كل النعم", bookRow(0, R.id.pfirstline));

        // The back press only schedules the fragment change, so idle must run before the screen is
        // checked.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertTrue(screen() instanceof HomeFragment);
    }

    @Test
    public void aPoemShowsItsVersesAndNextAndPreviousStopAtTheEnds() {
        // First book, then its first poem.
        tapRow(0);
        tapRow(0);
        assertEquals("قصيدة الفجر", text(R.id.poem_title));
        // Four rows; position 0 holds the enlarged verse, so the first regular verse is read at
        // position 1.
        assertEquals(4, ((RecyclerView) view(R.id.rview_poemcontent)).getAdapter().getItemCount());
        assertEquals("طلع الفجر على الوادي الجميل", verse(1, R.id.verse));
        RecyclerView verses = view(R.id.rview_poemcontent);
        ListVerseAdapter first = (ListVerseAdapter) verses.getAdapter();
        // A row that showed the enlarged order-0 verse, when reused for another verse, takes that
        // verse's size.
        RecyclerView.ViewHolder reused = verses.findViewHolderForAdapterPosition(0);
        first.bindViewHolder((ListVerseAdapter.ViewHolder) reused, 1);
        // The holder at position 2 shows an ordinary verse, so its size is the one every
        // non-enlarged verse must get; the delta of 0 demands an exact match.
        assertEquals(textSize(verses.findViewHolderForAdapterPosition(2)), textSize(reused), 0);

        // On the first poem, previous changes nothing.
        view(R.id.prev_poem).performClick();
        idle();
        assertEquals("قصيدة الفجر", text(R.id.poem_title));
        // Three presses: the second poem, the third, then the third again because next stops at
        // the last poem.
        for (String title : new String[]{"قصيدة البحر", "قصيدة الطريق", "قصيدة الطريق"}) {
            view(R.id.next_poem).performClick();
            idle();
            assertEquals(title, text(R.id.poem_title));
        }
        assertEquals("الطريق طويل والنجوم دليلي", verse(1, R.id.verse));
        view(R.id.prev_poem).performClick();
        idle();
        assertEquals("قصيدة البحر", text(R.id.poem_title));

        // The lists of the poems left behind are no longer bound to the setting.
        boolean[] rebound = {false};
        // rebound is an array because the anonymous observer can only capture an effectively final
        // variable, yet it must record the call.
        first.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                rebound[0] = true;
            }
        });
        // Switching the setting now must not rebind the first poem's adapter.
        menu(R.id.action_show_transcription);
        assertFalse(rebound[0]);
    }

    @Test
    public void theTranscriptionSettingSwitchesTitlesListsAndVerses() {
        // Transcription only: the Arabic views are expected to show nothing, and the transcription
        // views take their place at every level.
        menu(R.id.action_show_transcription);
        assertNull(bookRow(0, R.id.bookname));
        assertEquals("Diwaan an-Nuur", bookRow(0, R.id.bookname_transcription));
        tapRow(0);
        assertEquals("Diwaan an-Nuur", text(R.id.booktitle));
        assertNull(bookRow(0, R.id.ptitle));
        assertEquals("Qasidat al-Fajr", bookRow(0, R.id.ptitle_transcription));
        tapRow(0);
        assertEquals("Qasidat al-Fajr", text(R.id.poem_title));
        assertNull(verse(1, R.id.verse));
        assertEquals("Tala'a l-fajru 'ala l-waadi l-jamiil", verse(1, R.id.verse_transcription));

        // Both modes then show both texts, and the Arabic mode hides the transcription again.
        menu(R.id.action_show_both);
        assertEquals("طلع الفجر على الوادي الجميل", verse(1, R.id.verse));
        assertEquals("Tala'a l-fajru 'ala l-waadi l-jamiil", verse(1, R.id.verse_transcription));

        menu(R.id.action_show_arabic);
        assertEquals("طلع الفجر على الوادي الجميل", verse(1, R.id.verse));
        assertNull(verse(1, R.id.verse_transcription));
    }
}
