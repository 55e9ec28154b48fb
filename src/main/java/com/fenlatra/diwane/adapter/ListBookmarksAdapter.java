/*
 * Shows bookmarked verses in a RecyclerView, each row with the verse's Arabic text, its book name
 * and the user's note. Notes come from the "VerseNotes" preference, a JSON map from verse id to
 * note text, parsed once in the constructor and replaceable through setmVerseNotes. Each
 * ViewHolder remembers the verse it is bound to, and taps on its text views and the Edit or Delete
 * context items are forwarded with that verse to the OnBookmarkItemListener supplied by the
 * caller.
 */
package com.fenlatra.diwane.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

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
 * Custom Recycler adapter to show bookmarks in a recyclerview.
 */
public class ListBookmarksAdapter extends RecyclerView.Adapter<ListBookmarksAdapter.ViewHolder> {
    private Context mContext;
    private List<Verse> mVerseList;
    private SharedPreferences mSharedPreferences;
    Map<Integer, String> mVerseNotes;
    private boolean mShowTranscription;
    private boolean mShowBoth;
    private Typeface mVersesfont;
    private OnBookmarkItemListener mOnBookmarkItemListener;


    public ListBookmarksAdapter(Context context, List<Verse> verseList, SharedPreferences sharedPreferences, OnBookmarkItemListener onBookmarkItemListener) {
        this.mContext = context;
        this.mVerseList = verseList;
        this.mSharedPreferences = sharedPreferences;
        Gson gson = new Gson();
        // A null default marks the case where no note was ever saved.
        String json = mSharedPreferences.getString("VerseNotes", null);
        Type type = new TypeToken<Map<Integer, String>>() {
        }.getType();
        mVerseNotes = gson.fromJson(json, type);
        // Without a stored value the map is replaced by an empty HashMap, so containsKey in
        // onBindViewHolder can be called on every row.
        if (json == null)
            mVerseNotes = new HashMap<Integer, String>();
        mVersesfont = Typeface.createFromAsset(mContext.getAssets(), "fonts/me_quran.ttf");
        this.mOnBookmarkItemListener = onBookmarkItemListener;

    }

    public long getItemId(int position) {
        // Returns the verse's own id instead of its position in the list.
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
        View bookmarkView = LayoutInflater.from(mContext).inflate(R.layout.item_bookmark, parent, false);
        return new ViewHolder(bookmarkView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Verse verse = mVerseList.get(position);
        // Stored on the holder so the click and menu callbacks, which fire later, report the verse
        // this row shows now, even after the holder is reused for another position.
        holder.mVerse = verse;
        holder.mverseview.setText(verse.getText_arabic());
        holder.mPoemNameview.setText(verse.getBookname());
        // The note view first shows the book name and is overwritten only when a note is stored
        // for this verse id, so a recycled row never keeps another verse's note.
        holder.mNoteview.setText(verse.getBookname());
        if (mVerseNotes.containsKey(verse.getId())) {
            holder.mNoteview.setText(mVerseNotes.get(verse.getId()));
        }
    }

    public void setmVerseNotes(Map<Integer, String> verseNotes) {
        // Only later binds use the new map; rows already on screen change once they are bound
        // again.
        this.mVerseNotes = verseNotes;
    }

    public interface OnBookmarkItemListener {
        void onBookmarkItemClick(Verse verse);

        void onMenuItemClick(MenuItem menuItem, Verse verse);
    }


    /**
     * An inner rather than static class, so it can reach the adapter's mContext and
     * mOnBookmarkItemListener.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener, View.OnClickListener {
        Map<Integer, String> VerseNotes;
        public Verse mVerse;
        public TextView mverseview;
        public TextView mNoteview;
        public TextView mPoemNameview;
        public LinearLayout mBookmarkLayout;

        public ViewHolder(View view) {
            super(view);
            mPoemNameview = view.findViewById(R.id.poem_name);
            mverseview = view.findViewById(R.id.verse);
            mNoteview = view.findViewById(R.id.note);
            mBookmarkLayout = view.findViewById(R.id.bookmark_layout);
            // The three text views share one click handler, so the listener cannot tell which part
            // of the row was tapped.
            mverseview.setOnClickListener(this);
            mNoteview.setOnClickListener(this);
            mPoemNameview.setOnClickListener(this);
            mPoemNameview.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/me_quran.ttf"));
            mverseview.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/Scheherazade-Bold.ttf"));

            mverseview.setOnCreateContextMenuListener(this);
            // Only the verse and note views open the context menu; the poem name view responds to
            // plain clicks alone.
            mNoteview.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Edit gets id 1 and Delete id 2; the listener tells them apart through
            // MenuItem.getItemId.
            MenuItem edit = menu.add(Menu.NONE, 1, Menu.NONE, "Edit");
            MenuItem delete = menu.add(Menu.NONE, 2, Menu.NONE, "Delete");
            delete.setOnMenuItemClickListener(this);
            edit.setOnMenuItemClickListener(this);

        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            mOnBookmarkItemListener.onMenuItemClick(item, mVerse);
            // Returning false leaves the event unconsumed, so normal menu handling continues after
            // the callback.
            return false;
        }

        @Override
        public void onClick(View v) {
            mOnBookmarkItemListener.onBookmarkItemClick(mVerse);

        }
    }

}
