/*
 * Lists the verses of the current playback in a RecyclerView. It highlights the row whose position
 * equals mCurrentVerse and shows the Arabic text, its transcription, or both, according to two
 * flags. The flags and the current position are plain fields read only in onBindViewHolder, so
 * after changing them through the setters the caller has to rebind rows before anything changes on
 * screen. Taps on either text view report the adapter position to OnPlayingVerseItemListener. Long
 * presses open a four-item context menu whose choices are forwarded, with the verse last bound to
 * that holder, to OnMenuItemListener.
 */
package com.fenlatra.diwane.adapter;

import android.content.Context;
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
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.fenlatra.diwane.R;
import com.fenlatra.diwane.model.Verse;

import java.util.List;

public class PlayingVerseListAdapter extends RecyclerView.Adapter<PlayingVerseListAdapter.ViewHolder> {
    private List<Verse> mVerseList;
    private Typeface mVersesfont;
    /**
     * Position of the verse to highlight. It starts at 0, so the first row is highlighted until
     * the caller sets another position.
     */
    private int mCurrentVerse;      //current Verse
    private Context mContext;
    private OnPlayingVerseItemListener mOnPlayingVerseItemListener;
    private boolean mShowTranscription;
    /**
     * This flag only matters while mShowTranscription is true. It starts false because the
     * constructor never sets it.
     */
    private boolean mShowBoth;
    /**
     * Package-visible so the inner ViewHolder can forward menu choices to it.
     */
    OnMenuItemListener mOnMenuItemListener;

    public PlayingVerseListAdapter(Context mContext, List<Verse> VerseList, OnPlayingVerseItemListener onPlayingVerseItemListener,boolean showTranscription ,OnMenuItemListener onMenuItemListener) {
        this.mContext = mContext;
        this.mVerseList = VerseList;
        this.mOnPlayingVerseItemListener = onPlayingVerseItemListener;
        this.mOnMenuItemListener = onMenuItemListener;
        this.mCurrentVerse = 0;
        this.mShowTranscription = showTranscription;
        this.mVersesfont = Typeface.createFromAsset(mContext.getAssets(), "fonts/me_quran.ttf");
    }

    @Override
    public long getItemId(int position) {
        Verse item = mVerseList.get(position);
        return item.getId();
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
    @NonNull
    public PlayingVerseListAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_verse, parent, false);
        return new PlayingVerseListAdapter.ViewHolder(view, mOnPlayingVerseItemListener);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        holder.myVerse = mVerseList.get(position);
        // There are three cases. With transcription off, only the Arabic is shown. With it on and
        // mShowBoth false, only the transcription is shown. With both flags true, both views are
        // visible.
        if (mShowTranscription){
            holder.mverseview_transcript.setText(String.valueOf(holder.myVerse.getTranscription()));
            holder.mverseview.setVisibility(View.GONE);
            holder.mverseview_transcript.setVisibility(View.VISIBLE);
            // The Arabic is filled in even while it is hidden, with every space widened to seven
            // as in the search list.
            holder.mverseview.setText(String.valueOf(holder.myVerse.getText_arabic().replace(" ","       ")));
            if (mShowBoth){
                holder.mverseview.setTypeface(mVersesfont);
                holder.mverseview.setVisibility(View.VISIBLE);
            }
        } else {
            holder.mverseview.setText(String.valueOf(holder.myVerse.getText_arabic().replace(" ","       ")));
            holder.mverseview.setTypeface(mVersesfont);
            holder.mverseview.setVisibility(View.VISIBLE);
            holder.mverseview_transcript.setVisibility(View.GONE);
        }
        // Both branches set the colour on both views, so a recycled holder never keeps the
        // highlight of a row it showed before. For example, after setCurrentVersePosition(4) and a
        // rebind, only row 4 uses colorPrimary.
        if (mCurrentVerse == position){
            holder.mverseview.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
            holder.mverseview_transcript.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
        } else {
            holder.mverseview.setTextColor(ContextCompat.getColor(mContext, R.color.verseTextColor));
            holder.mverseview_transcript.setTextColor(ContextCompat.getColor(mContext, R.color.verseTextColor));
        }

        // As in the search list, 20sp is set for order 0 and item_verse's 18sp for other rows, so
        // recycled views do not keep it.
        if (holder.myVerse.getOrder() == 0) {
            holder.mverseview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        } else {
            holder.mverseview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        }
    }

    /**
     * Not static, so its menu handler can reach the adapter's mOnMenuItemListener directly.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener, View.OnClickListener {

        public TextView mverseview;
        public TextView mverseview_transcript;
        /**
         * Set on every bind. Menu actions act on this verse, not on a position looked up at click
         * time.
         */
        public Verse myVerse;
        private OnPlayingVerseItemListener mOnPlayingVerseItemListener;

        public ViewHolder(View itemView, OnPlayingVerseItemListener onPlayingVerseItemListener) {
            super(itemView);
            mverseview = itemView.findViewById(R.id.verse);
            mverseview_transcript = itemView.findViewById(R.id.verse_transcription);
            // Both text views get the same click and long-press handling, so whichever one is
            // visible responds.
            mverseview.setOnCreateContextMenuListener(this);
            mverseview_transcript.setOnCreateContextMenuListener(this);
            mOnPlayingVerseItemListener = onPlayingVerseItemListener;
            mverseview.setOnClickListener(this);
            mverseview_transcript.setOnClickListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Labels come from string resources. Ids 1 to 4 are matched in onMenuItemClick.
            MenuItem Share = menu.add(Menu.NONE, 1, Menu.NONE, view.getContext().getResources().getString(R.string.share));
            MenuItem Copy = menu.add(Menu.NONE, 2, Menu.NONE, view.getContext().getResources().getString(R.string.copyToClipboard));
            MenuItem SelectVerse = menu.add(Menu.NONE, 3, Menu.NONE, view.getContext().getResources().getString(R.string.signalVerseForReview));
            MenuItem verseNote = menu.add(Menu.NONE, 4, Menu.NONE, view.getContext().getResources().getString(R.string.verseNote));
            Share.setOnMenuItemClickListener(this);
            Copy.setOnMenuItemClickListener(this);
            SelectVerse.setOnMenuItemClickListener(this);
            verseNote.setOnMenuItemClickListener(this);
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Id 2 copies, 1 shares and 3 flags the verse for correction. Any other id, here 4,
            // adds a note. Every choice goes to mOnMenuItemListener with myVerse.
            if (item.getItemId() == 2) {
                //Copy of the item
                mOnMenuItemListener.onCopyToClipboard(myVerse);
            }
            else if (item.getItemId() == 1) {
                // Share verse
                mOnMenuItemListener.onShareVerse(myVerse);
            }
            else if (item.getItemId() == 3) {
                // Select a verse for further Correction
                mOnMenuItemListener.onVerseCorrection(myVerse);
            }
            else {
                // Add a note to a verse
                mOnMenuItemListener.onVerseAddNote(myVerse);

            }

            // Returning false does not consume the click, so the host's own context-item handling
            // may also run.
            return false;
        }

        @Override
        public void onClick(View view) {
            // The position can be RecyclerView.NO_POSITION (-1) if the row is no longer bound, and
            // it is passed on unchecked.
            mOnPlayingVerseItemListener.onPlayingVerseItemClick(getAdapterPosition());
        }
    }

    /**
     * Returns the highlighted position boxed as an Integer. It is never null because it wraps an
     * int field.
     */
    public Integer getCurrentVersePosition() {
        return mCurrentVerse;
    }

    /**
     * Only stores the index. The old and new rows change colour once they are rebound, for example
     * through notifyItemChanged on both positions.
     */
    public void setCurrentVersePosition(int mCurrentVerse) {
        this.mCurrentVerse = mCurrentVerse;
    }

    public interface OnPlayingVerseItemListener {
        void onPlayingVerseItemClick(int position);
    }

    /**
     * Implemented by the host to act on a context-menu choice for one verse.
     */
    public interface OnMenuItemListener {
        void onVerseCorrection(final Verse Verse);
        void onVerseAddNote(final Verse Verse);
        void onVerseShowNote(final Verse verse);

        void onCopyToClipboard(final Verse Verse);
        void onShareVerse(final Verse Verse);
    }
}
