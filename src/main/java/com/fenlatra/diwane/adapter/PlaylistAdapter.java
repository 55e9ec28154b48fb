/*
 * Shows a playlist of media items in a RecyclerView. Each row reads its title and artist from the
 * full metadata that ZikrLibrary returns for the item's media id. The row at mCurrentIndex gets a
 * bold title and subtitleColor, and the other rows get normal style and verseTextColor. Taps on a
 * row's playlist_item_layout report its adapter position to OnPlaylistItemListener. The current
 * index and the list itself are replaced through setters that only store the new value, so the
 * caller must notify the adapter for the change to appear.
 */
package com.fenlatra.diwane.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.fenlatra.diwane.R;
import com.fenlatra.diwane.media.catalogs.ZikrLibrary;

import java.util.List;

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    /**
     * Only each item's media id is read from this list. The displayed fields come from
     * ZikrLibrary.
     */
    private List<MediaBrowserCompat.MediaItem> mZikrList;
    private Typeface mVersesfont;
    private Context mContext;
    private OnPlaylistItemListener mOnPlaylistItemListener;
    /**
     * Starts at 0, so the first track is marked current until setmCurrentIndex is called.
     */
    private int mCurrentIndex;

    public PlaylistAdapter(Context mContext, List<MediaBrowserCompat.MediaItem> ZikrList, OnPlaylistItemListener onPlaylistItemListener) {
        this.mContext = mContext;
        this.mZikrList = ZikrList;
        this.mOnPlaylistItemListener = onPlaylistItemListener;
        this.mVersesfont = Typeface.createFromAsset(mContext.getAssets(), "fonts/me_quran.ttf");
        mCurrentIndex = 0;
    }

    @Override
    public int getItemCount() {
        return mZikrList.size();
    }

    @Override
    @NonNull
    public PlaylistAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_playlist, parent, false);
        return new ViewHolder(view, mOnPlaylistItemListener);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // The metadata for every media id in the list must be non-null, because the title and
        // artist are read from it without a check.
        MediaMetadataCompat track = ZikrLibrary.getMetadata(mZikrList.get(position).getMediaId());
        holder.mTitre.setText(track.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        holder.mArtist.setText(track.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        // Each branch sets both the style and the colours, so a recycled row does not keep the
        // current-track look. For example, with mCurrentIndex 2, only row 2 is bold.
        Typeface boldTypeface = Typeface.defaultFromStyle(Typeface.BOLD);
        Typeface normalTypeface = Typeface.defaultFromStyle(Typeface.NORMAL);

        if (mCurrentIndex == position){
            holder.mTitre.setTypeface(boldTypeface);
            holder.mTitre.setTextColor(ContextCompat.getColor(mContext, R.color.subtitleColor));
            holder.mArtist.setTextColor(ContextCompat.getColor(mContext, R.color.subtitleColor));
        }else  {
            holder.mTitre.setTypeface(normalTypeface );
            holder.mTitre.setTextColor(ContextCompat.getColor(mContext, R.color.verseTextColor));
            holder.mArtist.setTextColor(ContextCompat.getColor(mContext, R.color.verseTextColor));
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        public TextView mTitre;
        public TextView mArtist;
        public View  mplaylistItemLayout;
        OnPlaylistItemListener OnPlaylistItemListener;

        public ViewHolder(View itemView, OnPlaylistItemListener onPlaylistItemListener) {
            super(itemView);
            mTitre = itemView.findViewById(R.id.titre);
            mArtist = itemView.findViewById(R.id.artist);
            mplaylistItemLayout = itemView.findViewById(R.id.playlist_item_layout);
            this.OnPlaylistItemListener = onPlaylistItemListener;
            // Taps are taken from the view with id playlist_item_layout, looked up from the
            // inflated row.
            mplaylistItemLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The adapter position can be RecyclerView.NO_POSITION (-1) for a row being removed,
            // and it is forwarded unchecked.
            OnPlaylistItemListener.onPlayListItemClick(getAdapterPosition());
        }
    }

    public Integer getmCurrentIndex() {
        return mCurrentIndex;
    }

    public interface OnPlaylistItemListener {
        void onPlayListItemClick(int position);
    }

    /**
     * Stores the index only. Rows are restyled when they are rebound.
     */
    public void setmCurrentIndex(int mCurrentIndex) {
        this.mCurrentIndex = mCurrentIndex;
    }
    /**
     * Replaces the list reference without notifying. The item count and rows follow once the
     * caller notifies the adapter.
     */
    public void setmZikrList(List<MediaBrowserCompat.MediaItem> mZikrList) {
        this.mZikrList = mZikrList;
    }
}
