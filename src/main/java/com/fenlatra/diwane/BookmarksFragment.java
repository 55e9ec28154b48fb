/*
 * Shows each verse that has a saved note and lets the user open, edit or delete those notes. Notes
 * live in the default shared preferences under "VerseNotes" as a Gson JSON map from verse id to
 * note text. Building the view reads that map, looks up each verse in the database and hands the
 * list to the adapter. Clicks come back through the adapter's listener: an item click opens the
 * verse's book in PoemContentFragment at the verse's order, menu item 2 deletes the note, and any
 * other menu item opens a dialog to edit it. Each change writes the whole map back and rebuilds
 * the list from it.
 */
package com.fenlatra.diwane;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenlatra.diwane.adapter.ListBookmarksAdapter;
import com.fenlatra.diwane.database.DatabaseHelper;
import com.fenlatra.diwane.model.SharedViewModel;
import com.fenlatra.diwane.model.Verse;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link BookmarksFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class BookmarksFragment extends Fragment implements ListBookmarksAdapter.OnBookmarkItemListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private SharedViewModel msharedViewModel;
    private DatabaseHelper mDatabaseHelper;
    SharedPreferences mSharedPreferences;
    private ListBookmarksAdapter mListBookmarksAdapter;
    private RecyclerView mlVerse;
    /**
     * Verses shown by the adapter; this same list object is cleared and refilled, so the adapter
     * sees the change after notifyDataSetChanged.
     */
    List<Verse> mVerseList;
    /**
     * Verse id to note text; its keys decide which verses are listed.
     */
    Map<Integer, String> mVerseNotes;

    public BookmarksFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment BookmarksFragment.
     */
    public static BookmarksFragment newInstance(String param1, String param2) {
        BookmarksFragment fragment = new BookmarksFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_bookmarks, container, false);
        mlVerse = view.findViewById(R.id.rview_bookmarks);

        msharedViewModel = new ViewModelProvider(getActivity()).get(SharedViewModel.class);

        mDatabaseHelper = new DatabaseHelper(getActivity());
        try {
            // The database must be ready before getVerse is called below; an IOException becomes
            // an Error.
            mDatabaseHelper.createDataBase();
        } catch (IOException mIOException) {
            throw new Error("Unable to create database");
        }
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Gson gson = new Gson();
        String json = mSharedPreferences.getString("VerseNotes", null);


        // Gson returns null for a null string, so when no notes were ever saved the map is
        // replaced by an empty HashMap just below.
        mVerseNotes = gson.fromJson(json, new TypeToken<Map<Integer, String>>(){}.getType());
        if (json == null ) {
            mVerseNotes = new HashMap<>();
        }

        mVerseList = new ArrayList<>();

        // One database lookup per note, in the map's iteration order.
        for(Map.Entry<Integer, String> entry: mVerseNotes.entrySet()) {
            Verse verse = mDatabaseHelper.getVerse(entry.getKey());
            mVerseList.add(verse);
        }

        // The adapter also gets the preferences, and this fragment as its click listener.
        mListBookmarksAdapter = new ListBookmarksAdapter(getActivity(), mVerseList, mSharedPreferences, this);
        mlVerse.setAdapter(mListBookmarksAdapter);



        return view;
    }

    @Override
    public void onBookmarkItemClick(Verse verse) {
        mDatabaseHelper.getBook(verse.getBookId());
        // The verse's book is stored as the current poem in the shared view model before the poem
        // screen replaces this one.
        msharedViewModel.setCurrentPoem(mDatabaseHelper.getBook(verse.getBookId()));

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // The verse's order goes to the poem screen as its third argument; the back stack entry
        // lets Back return to the bookmarks.
        transaction.replace(R.id.main_frame_layout, PoemContentFragment.newInstance("", "",verse.getOrder()));
        transaction.addToBackStack(null);
        transaction.commit();

    }

    @Override
    public void onMenuItemClick(MenuItem menuItem, Verse verse) {
        // Menu item id 2 deletes the note; every other id opens the edit dialog.
        if( menuItem.getItemId() == 2) {
            // Remove the note for this verse, then save the map to shared preferences again
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            // Removing the key also drops the verse from the list, because the list is rebuilt
            // from the map's keys.
            mVerseNotes.remove(verse.getId());
            Gson gson = new Gson();
            String json = gson.toJson(mVerseNotes);

            // apply writes in the background; the refresh below uses the in-memory map, so it does
            // not wait for the write.
            editor.putString("VerseNotes", json);
            editor.apply();

            // Refresh the recyclerview
            mVerseList.clear();
            for(Map.Entry<Integer, String> entry: mVerseNotes.entrySet()) {
                Verse v = mDatabaseHelper.getVerse(entry.getKey());
                mVerseList.add(v);
            }
            // The adapter gets the updated map so the notes it shows match the list.
            mListBookmarksAdapter.setmVerseNotes(mVerseNotes);
            mListBookmarksAdapter.notifyDataSetChanged();
        } else {
            final Dialog dialog = new Dialog(getActivity());
            dialog.setContentView(R.layout.note_dialog);
            // The dialog is made as wide as the screen and as tall as its content.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            TextView diwaneTitleTextView = dialog.findViewById(R.id.diwaneTitle);
            TextView verseTextView = dialog.findViewById(R.id.noteVerse);
            final TextInputEditText verseComment = dialog.findViewById(R.id.verseComment);
            diwaneTitleTextView.setText(verse.getBookname());
            verseTextView.setText(verse.getText_arabic());


            Gson gson = new Gson();
            String json = mSharedPreferences.getString("VerseNotes", null);

            // The map is read again from preferences, so the dialog starts from the latest saved
            // notes.
            mVerseNotes = gson.fromJson(json, new TypeToken<Map<Integer, String>>(){}.getType());
            if (json == null ) {
                mVerseNotes = new HashMap<>();
            }
            // An existing note is filled in for editing; a verse without a note starts with an
            // empty field.
            if(mVerseNotes.containsKey(verse.getId())) {
                verseComment.setText(mVerseNotes.get(verse.getId()));
            }

            Button cancel = dialog.findViewById(R.id.cancelNote);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            Button save = dialog.findViewById(R.id.saveNote);
            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // put adds a new note or overwrites the old text for the same verse id; empty
                    // text is still stored as a note.
                    mVerseNotes.put(verse.getId(), verseComment.getText().toString());
                    Gson gson = new Gson();
                    String json = gson.toJson(mVerseNotes);

                    SharedPreferences.Editor editor = mSharedPreferences.edit();
                    editor.putString("VerseNotes", json);
                    editor.apply();

                    // Refresh the RecyclerView
                    mVerseList.clear();
                    // The list is rebuilt from the map the same way as after a delete.
                    for(Map.Entry<Integer, String> entry: mVerseNotes.entrySet()) {
                        Verse noteVerse = mDatabaseHelper.getVerse(entry.getKey());
                        mVerseList.add(noteVerse);
                    }
                    mListBookmarksAdapter.setmVerseNotes(mVerseNotes);
                    mListBookmarksAdapter.notifyDataSetChanged();

                    // The dialog closes only after the note is saved and the list refreshed;
                    // Cancel closes it without writing anything.
                    dialog.dismiss();
                }
            });


            dialog.show();

        }
    }
}
