/*
 * Turns a list of Book rows into list-item views, choosing one of three layouts per row. Rows with
 * type 0 and parent 0 use item_book, type-0 rows with any other parent use item_bookbis, and every
 * other type uses item_poem with title, first line and their transcriptions. Two flags set from
 * outside decide whether the Arabic text or the transcription is shown.
 */
package com.fenlatra.diwane.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenlatra.diwane.R;
import com.fenlatra.diwane.model.Book;

import java.util.List;

/**
 * Custom adapter to show books and poems in a listview.
 */
public class ListBookAdapter extends BaseAdapter {
    private Context mContext;
    private List<Book> mBookList;
    private boolean mShowTranscription;
    private boolean mShowBoth;

    public ListBookAdapter(Context context, List<Book> bookList) {
        this.mContext = context;
        // The list is stored by reference, so changes the caller makes to it appear after the next
        // refresh.
        this.mBookList = bookList;
    }

    @Override
    public int getCount() {
        return mBookList.size();
    }

    @Override
    public Object getItem(final int position) {
        return mBookList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the book's own id rather than the position, so the id handed to item click
        // listeners identifies the book.
        return mBookList.get(position).getId();
    }

    /**
     * Read only in getView, so a change shows in rows built after it, for instance after
     * notifyDataSetChanged.
     */
    public void setmShowTranscription(boolean mShowTranscription) {
        this.mShowTranscription = mShowTranscription;
    }

    public void setmShowBoth(boolean mShowBoth) {
        this.mShowBoth = mShowBoth;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // Each call inflates a new row rather than reusing convertView, so no visibility or font
        // carries over from an earlier row.
        Book book = mBookList.get(position);
        if(book.getType() == 0) {
            if (book.getParent() == 0){
                View view = View.inflate(mContext, R.layout.item_book, null);
                TextView mBook = view.findViewById(R.id.bookname);
                TextView mBookTranscription = view.findViewById(R.id.bookname_transcription);
                mBook.setText(String.valueOf(book.getName()));
                mBookTranscription.setText(String.valueOf(book.getNameTranscription()));
                mBook.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/majalla.ttf"));
                // The transcription replaces the Arabic name only when transcription is on and
                // showBoth is off; e.g. with both flags true only the Arabic name shows, since
                // this layout has no combined mode.
                if (mShowTranscription && !mShowBoth) {
                    mBook.setVisibility(View.GONE);
                    mBookTranscription.setVisibility(View.VISIBLE);
                }
                else {
                    mBook.setVisibility(View.VISIBLE);
                    mBookTranscription.setVisibility(View.GONE);
                }
                return view;
            }
            else {
                // Child books get a simpler layout with only the Arabic name in the bold font, and
                // the transcription flags have no effect on it.
                View view = View.inflate(mContext, R.layout.item_bookbis, null);
                TextView mBookbis = view.findViewById(R.id.booknamebis);
                mBookbis.setText(String.valueOf(book.getName()));

                mBookbis.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/Scheherazade-Bold.ttf"));
                return view;
            }
        }
        else{
            View view = View.inflate(mContext, R.layout.item_poem, null);
            TextView mPtitle = view.findViewById(R.id.ptitle);
            TextView mPfirstline = view.findViewById(R.id.pfirstline);
            TextView mPtitle_transcription = view.findViewById(R.id.ptitle_transcription);
            TextView mPfirstline_transcription = view.findViewById(R.id.pfirstline_transcription);
            mPtitle.setText(String.valueOf(book.getName()));
            // A null subtitle becomes a single space rather than the text "null" that
            // String.valueOf would give.
            if (book.getSubtitle() != null) {
                mPfirstline.setText(String.valueOf(book.getSubtitle()));
            } else {
                mPfirstline.setText(" ");
            }
            mPtitle.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/Scheherazade-Bold.ttf"));
            mPtitle_transcription.setText(String.valueOf(book.getNameTranscription()));
            mPfirstline_transcription.setText(String.valueOf(book.getSubtitleTranscription()));
            // Same rule as for top-level books: title and first line switch together, and both
            // flags on still shows the Arabic pair.
            if (mShowTranscription && !mShowBoth) {
                mPtitle.setVisibility(View.GONE);
                mPfirstline.setVisibility(View.GONE);
                mPtitle_transcription.setVisibility(View.VISIBLE);
                mPfirstline_transcription.setVisibility(View.VISIBLE);

            } else {
                mPtitle.setVisibility(View.VISIBLE);
                mPfirstline.setVisibility(View.VISIBLE);
                mPtitle_transcription.setVisibility(View.GONE);
                mPfirstline_transcription.setVisibility(View.GONE);
            }
            return view;
            }


    }
}
