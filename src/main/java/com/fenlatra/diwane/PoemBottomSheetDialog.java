/*
 * A bottom sheet of poem actions: play, add to playlist, and add to or remove from favorites. Only
 * one of the two favorite rows is visible, chosen by mPoemIsInFavorite, which the caller sets
 * before the sheet is shown and which is saved across recreation. Each row calls the matching
 * PoemBottomSheetListener method and then dismisses the sheet.
 */
package com.fenlatra.diwane;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class PoemBottomSheetDialog extends BottomSheetDialogFragment {
    private PoemBottomSheetListener mListener;
    private LinearLayout mPlayLinearLayout;
    private LinearLayout mAddToPlaylistLinearLayout;
    private LinearLayout mAddToFavoriteLinearLayout;
    private LinearLayout mRemoveFromFavoriteLinearLayout;
    /**
     * Defaults to false, so the add-to-favorites row shows unless the caller says otherwise.
     */
    boolean mPoemIsInFavorite = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bs_dialog_poem,container,false);
        mPlayLinearLayout = view.findViewById(R.id.play_poem_linearlayout);
        mAddToPlaylistLinearLayout = view.findViewById(R.id.addto_playlist_poem_linearlayout);
        mAddToFavoriteLinearLayout = view.findViewById(R.id.add_poem_toFavorite_linearlayout);
        mRemoveFromFavoriteLinearLayout = view.findViewById(R.id.remove_poem_fromFavorite_linearlayout);
        // A sheet that the system recreates takes the screen under it as its listener, and its
        // saved flag.
        if (mListener == null) {
            // After recreation the setter has not run, so the fragment in main_frame_layout
            // becomes the listener; it must implement the interface for this cast to succeed.
            mListener = (PoemBottomSheetListener) getParentFragmentManager().findFragmentById(R.id.main_frame_layout);
        }
        if (savedInstanceState != null) {
            // The restored value replaces whatever the field held, so the rows match the sheet as
            // it was first shown.
            mPoemIsInFavorite = savedInstanceState.getBoolean("poemIsInFavorite");
        }
        if (mPoemIsInFavorite) {
            mRemoveFromFavoriteLinearLayout.setVisibility(View.VISIBLE);
            mAddToFavoriteLinearLayout.setVisibility(View.GONE);
        } else {
            mRemoveFromFavoriteLinearLayout.setVisibility(View.GONE);
            mAddToFavoriteLinearLayout.setVisibility(View.VISIBLE);
        }
        // Every row forwards to the listener and then dismisses.
        mPlayLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onPlayClicked();
                dismiss();
            }
        });
        mAddToPlaylistLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onAddToPlaylistClicked();
                dismiss();
            }
        });
        mAddToFavoriteLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onAddTofavorite();
                dismiss();
            }
        });
        mRemoveFromFavoriteLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onRemoveFromFavorie();
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("poemIsInFavorite", mPoemIsInFavorite);
    }

    /**
     * Must be called before the view is built, because the row visibility is chosen only in
     * onCreateView.
     */
    public void setmPoemIsInFavorite(boolean mPoemIsInFavorite) {
        this.mPoemIsInFavorite = mPoemIsInFavorite;
    }

    public void setPoemBottomSheetListener(PoemBottomSheetListener mListener){
        this.mListener = mListener;
    }

    /**
     * Gives one callback per row; the sheet dismisses itself after each call, so an implementation
     * need not close it.
     */
    public interface PoemBottomSheetListener {
        void onPlayClicked();
        void onAddTofavorite();
        void onRemoveFromFavorie();
        void onAddToPlaylistClicked();
    }
}
