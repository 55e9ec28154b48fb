/*
 * Binds a poem's verses to RecyclerView rows, showing the Arabic text, the transcription or both,
 * depending on flags given at construction or set later. Notes are loaded from the "VerseNotes"
 * JSON map in the default shared preferences, and a bookmark icon appears on each verse that has
 * one. Each ViewHolder keeps the verse it was last bound to; a long-press context menu on either
 * text view offers share, copy, correction and note actions, each routed with that verse to the
 * OnMenuItemListener.
 */
package com.fenlatra.diwane.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenlatra.diwane.R;
import com.fenlatra.diwane.model.Verse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Custom Recycler adapter to show verses in a recyclerview.
 */
public class ListVerseAdapter extends RecyclerView.Adapter<ListVerseAdapter.ViewHolder> {
    private Context mContext;
    private List<Verse> mVerseList;
    private boolean mShowTranscription;
    private boolean mShowBoth;
    private Typeface mVersesfont;
    OnMenuItemListener mOnMenuItemListener;
    Map<Integer, String> mVerseNotes;

    public ListVerseAdapter(Context context, List<Verse> verseList, boolean showTranscription, OnMenuItemListener onMenuItemListener) {
        this.mContext = context;
        this.mVerseList = verseList;
        this.mShowTranscription = showTranscription;
        // Loaded once here and reused for every bound row instead of being read from assets on
        // each bind.
        mVersesfont = Typeface.createFromAsset(mContext.getAssets(), "fonts/me_quran.ttf");
        this.mOnMenuItemListener = onMenuItemListener;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        // Same preference key and Map<Integer, String> shape that ListBookmarksAdapter reads.
        String json = prefs.getString("VerseNotes", null);
        Type type = new TypeToken<Map<Integer, String>>() {
        }.getType();
        mVerseNotes = gson.fromJson(json, type);
        // Without a stored value the map is replaced by an empty HashMap, so containsKey below can
        // be called on every row.
        if (json == null)
            mVerseNotes = new HashMap<Integer, String>();
    }

    public long getItemId(int position) {
        return mVerseList.get(position).getId();
    }

    @Override
    public int getItemCount() {
        return mVerseList.size();
    }

    public void setmShowTranscription(boolean mShowTranscription) {
        this.mShowTranscription = mShowTranscription;
    }

    public void setmShowBoth(boolean mShowBoth) {
        this.mShowBoth = mShowBoth;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View verseView = LayoutInflater.from(mContext).inflate(R.layout.item_verse, parent, false);
        return new ViewHolder(verseView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Verse verse = mVerseList.get(position);
        holder.mVerse = verse;

        // Three display modes: transcription alone hides the Arabic view, transcription with
        // showBoth shows both, and no transcription shows only Arabic; showBoth has no effect
        // while transcription is off.
        if (mShowTranscription) {
            holder.mverseview_transcript.setText(String.valueOf(verse.getTranscription()));
            holder.mverseview.setVisibility(View.GONE);
            holder.mverseview_transcript.setVisibility(View.VISIBLE);
            if (mShowBoth) {
                // In the mode with both, the Arabic text is set here as well, since a recycled row
                // may still carry another verse's text; each single space is widened to seven,
                // e.g. "ab cd" becomes "ab       cd".
                holder.mverseview.setText(String.valueOf(verse.getText_arabic().replace(" ", "       ")));
                holder.mverseview.setTypeface(mVersesfont);
                holder.mverseview.setVisibility(View.VISIBLE);

            }
        } else {
            holder.mverseview.setText(String.valueOf(verse.getText_arabic().replace(" ", "       ")));
            holder.mverseview.setTypeface(mVersesfont);
            holder.mverseview.setVisibility(View.VISIBLE);
            holder.mverseview_transcript.setVisibility(View.GONE);
        }

        // Enlarge the verse with order 0; the others take item_verse's 18sp, also in a reused row.
        if (verse.getOrder() == 0) {
            holder.mverseview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        } else {
            holder.mverseview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        }

        // Looked up by verse id on every bind; both branches set the visibility because holders
        // are reused and would otherwise keep the previous verse's icon.
        if (mVerseNotes.containsKey(holder.mVerse.getId())) {
            holder.mBookmark.setVisibility(View.VISIBLE);
            holder.mBookmark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads holder.mVerse when clicked, not the local verse, so the callback gets
                    // whatever verse the holder shows at that moment.
                    mOnMenuItemListener.onVerseShowNote(holder.mVerse);

                }
            });

        } else
            holder.mBookmark.setVisibility(View.GONE);
    }

    public void setmVerseNotes(Map<Integer, String> verseNotes) {
        // Only later binds see the new map; rows must be bound again for their bookmark icons to
        // follow.
        this.mVerseNotes = verseNotes;
    }

    public interface OnMenuItemListener {
        void onCopyToClipboard(Verse verse);          //Copy the verse

        void onShareVerse(Verse verse);                   //share the verse

        void onVerseCorrection(Verse verse);           //signal that this verse contains errors

        void onVerseAddNote(Verse verse);           //Add or edit a note


        void onVerseShowNote(Verse verse);

    }

    /**
     * An inner class so it can reach the enclosing adapter's mOnMenuItemListener.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener {
        Map<Integer, String> VerseNotes;
        public Verse mVerse;
        public TextView mverseview;
        public TextView mverseview_transcript;
        public View mBookmark;

        public ViewHolder(View view) {
            super(view);
            mverseview = view.findViewById(R.id.verse);
            mverseview_transcript = view.findViewById(R.id.verse_transcription);
            mBookmark = view.findViewById(R.id.bookmark);

            // Only the two text views open the menu; the bookmark icon has its own click listener
            // set in onBindViewHolder.
            mverseview.setOnCreateContextMenuListener(this);
            mverseview_transcript.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The item ids 1 to 4 set here are the ones onMenuItemClick switches on, so changing
            // one means changing both.
            MenuItem share = menu.add(Menu.NONE, 1, Menu.NONE, v.getContext().getResources().getString(R.string.share));
            MenuItem copy = menu.add(Menu.NONE, 2, Menu.NONE, v.getContext().getResources().getString(R.string.copyToClipboard));
            MenuItem correction = menu.add(Menu.NONE, 3, Menu.NONE, v.getContext().getResources().getString(R.string.signalVerseForReview));
            MenuItem takeNote = menu.add(Menu.NONE, 4, Menu.NONE, v.getContext().getResources().getString(R.string.verseNote));
            share.setOnMenuItemClickListener(this);
            copy.setOnMenuItemClickListener(this);
            correction.setOnMenuItemClickListener(this);
            takeNote.setOnMenuItemClickListener(this);

        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {

            if (item.getItemId() == 2 /**copy*/) {
                mOnMenuItemListener.onCopyToClipboard(mVerse);
            } else if (item.getItemId() == 1 /**share*/) {
                mOnMenuItemListener.onShareVerse(mVerse);
            } else if (item.getItemId() == 3/**correction*/) {
                mOnMenuItemListener.onVerseCorrection(mVerse);
            } else {
                // Any id other than 1, 2 or 3 lands here, so id 4 and any later item without its
                // own branch triggers the note action.
                mOnMenuItemListener.onVerseAddNote(mVerse);
            }
            // Returning false does not consume the click, so normal menu handling continues after
            // the callback.
            return false;
        }


    }

}
