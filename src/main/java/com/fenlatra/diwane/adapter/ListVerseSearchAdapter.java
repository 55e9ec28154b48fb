/*
 * Shows verse search results in a RecyclerView. Each row holds a verse's Arabic text, with every
 * space widened to seven, in the me_quran asset font, plus its book name. A tap on the verse text
 * passes the row's adapter position to the OnSearchItemListener given to the constructor, which
 * every ViewHolder keeps. A long press on the verse text opens a two-item context menu. Its
 * handler reads the shown text back, folds the widened spacing to single spaces, and then either
 * copies it to the clipboard or sends it through a share chooser.
 */
package com.fenlatra.diwane.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fenlatra.diwane.R;
import com.fenlatra.diwane.model.Verse;

import java.util.List;

public class ListVerseSearchAdapter extends RecyclerView.Adapter<ListVerseSearchAdapter.ViewHolder> {
    /**
     * The list is held by reference, so later changes to it show only after the adapter is
     * notified.
     */
    private List<Verse> mVerseList;
    private Typeface mVersesfont;
    private Context mContext;
    private OnSearchItemListener mOnSearchItemListener;

    public ListVerseSearchAdapter(Context mContext, List<Verse> VerseList, OnSearchItemListener onSearchItemListener) {
        this.mContext = mContext;
        this.mVerseList = VerseList;
        this.mOnSearchItemListener = onSearchItemListener;
        // The font is loaded once per adapter and reused for every bound row.
        this.mVersesfont = Typeface.createFromAsset(mContext.getAssets(), "fonts/me_quran.ttf");
    }

    @Override
    public long getItemId(int position) {
        // Returns the Verse id rather than the position, so the id stays with the verse if the
        // list is reordered.
        Verse item = mVerseList.get(position);
        return item.getId();
    }

    @Override
    public int getItemCount() {
        return mVerseList.size();
    }

    @Override
    @NonNull
    public ListVerseSearchAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_search_verse, parent, false);
        return new ListVerseSearchAdapter.ViewHolder(view, mOnSearchItemListener);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        Verse verse = mVerseList.get(position);
        // Every single space becomes seven, so "ab cd" is shown as "ab       cd". The menu handler
        // undoes this by collapsing whitespace runs.
        holder.mverseview.setText(String.valueOf(verse.getText_arabic().replace(" ","       ")));
        holder.mverseview.setTypeface(mVersesfont);
        holder.mverseview.setTag(verse);
        // Rows whose order is 0 get 20sp text. Other rows take item_search_verse's 18sp again, so
        // a recycled view does not keep 20sp from an earlier order-0 row.
        if (verse.getOrder() == 0) {
            holder.mverseview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        } else {
            holder.mverseview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        }
        holder.mpoemview.setText(String.valueOf(verse.getBookname()));
        holder.mpoemview.setTypeface(mVersesfont);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener, View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener {

        public TextView mverseview;
        public TextView mpoemview;
        OnSearchItemListener onSearchItemListener;

        public ViewHolder(View itemView, OnSearchItemListener onSearchItemListener) {
            super(itemView);
            mverseview = itemView.findViewById(R.id.verse_search);
            mpoemview = itemView.findViewById(R.id.poem_search);
            this.onSearchItemListener = onSearchItemListener;
            // Only the verse text view reacts to taps and long presses. The book name view does
            // not.
            mverseview.setOnCreateContextMenuListener(this);
            mverseview.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition() can be RecyclerView.NO_POSITION (-1) while the row is being
            // removed or is not yet laid out, and it is forwarded unchanged.
            onSearchItemListener.onSearchItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Ids 1 and 2 are the values onMenuItemClick tells apart. The labels are literal
            // English strings.
            MenuItem Share = menu.add(Menu.NONE, 1, Menu.NONE, "Share");
            MenuItem Copy = menu.add(Menu.NONE, 2, Menu.NONE, "Copy to clipboard");
            Share.setOnMenuItemClickListener(this);
            Copy.setOnMenuItemClickListener(this);
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Id 2 copies. Every other id, which here can only be 1, shares.
            if (item.getItemId()==2)
            {
                ClipboardManager clipboard = (ClipboardManager)
                        mverseview.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                // Collapsing each whitespace run to one space turns the seven-space gaps added at
                // bind time back into single spaces: "ab       cd" becomes "ab cd". Newlines or
                // repeated spaces in the source text are flattened the same way.
                ClipData clip = ClipData.newPlainText("verse",(mverseview.getText().toString()).replaceAll("\\s+", " "));
                clipboard.setPrimaryClip(clip);
            } else
            {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                String mex = String.valueOf(mverseview.getText());
                mex = mex.replaceAll("\\s+", " ");
                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Verse");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, mex);
                // The send intent is wrapped in a chooser and started from the view's own context,
                // so the user picks the target app each time.
                mverseview.getContext().startActivity(Intent.createChooser(shareIntent, "Choose sharing App"));
            }
            // Returning false leaves the click unconsumed, so the host's own context-item handling
            // may also run.
            return false;
        }
    }

    /**
     * Implemented by the host, which receives the tapped row's adapter position.
     */
    public interface OnSearchItemListener {
        void onSearchItemClick(int position);
    }

}
