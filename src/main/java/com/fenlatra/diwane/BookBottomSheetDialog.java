/*
 * Shows a bottom sheet with two rows, play and add-to-playlist; a tap on either row calls the
 * listener's matching callback and then closes the sheet. The listener is either set before the
 * sheet is shown or, if it is still unset when the view is built, taken from the fragment hosted
 * in the main frame layout of the parent fragment manager, which must then implement the listener
 * interface for the cast to succeed.
 */
package com.fenlatra.diwane;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Bottom sheet offering play and add-to-playlist for the current book. The host calls
 * setBookBottomSheetListener; a sheet that the system recreates takes the screen under it.
 */
public class BookBottomSheetDialog extends BottomSheetDialogFragment {

    private BookBottomSheetListener mListener;
    private LinearLayout mPlayLinearLayout;
    private LinearLayout mAddToPlaylistLinearLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.bs_dialog_book, container, false);
        mPlayLinearLayout = v.findViewById(R.id.play_book_linearlayout);
        mAddToPlaylistLinearLayout = v.findViewById(R.id.addto_playlist_book_linearlayout);
        // The hosted fragment is used only when no listener was set, so a listener passed in
        // through the setter always wins.
        if (mListener == null) {
            mListener = (BookBottomSheetListener) getParentFragmentManager().findFragmentById(R.id.main_frame_layout);
        }

        mPlayLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is told first and the sheet closes afterwards; the add-to-playlist
                // row below keeps the same order.
                mListener.onPlayClicked();
                dismiss();
            }
        });
        mAddToPlaylistLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onAddToPlaylistClicked();
                dismiss();
            }
        });
        return v;
    }

    public interface BookBottomSheetListener{
        void onPlayClicked();
        void onAddToPlaylistClicked();
    }
    public void setBookBottomSheetListener(BookBottomSheetListener listener) {
        mListener = listener;
    }
}
