/*
 * Shows the verses of the poem that is currently playing, highlights the verse that matches the
 * playback time, and handles each verse's menu actions. The poem comes from an activity-scoped
 * SharedViewModel, and DatabaseHelper turns its id into the verse list that feeds
 * PlayingVerseListAdapter. The current playing time is mapped through the timestamp array to a
 * verse position, and the position observer moves the highlight and scrolls. Tapping a verse goes
 * the other way, seeking the media session to that verse's timestamp. Notes are one JSON map of
 * verse id to text, stored in the default SharedPreferences under "VerseNotes".
 */
package com.fenlatra.diwane;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.fenlatra.diwane.adapter.PlayingVerseListAdapter;
import com.fenlatra.diwane.database.DatabaseHelper;
import com.fenlatra.diwane.media.client.MediaBrowserConnection;
import com.fenlatra.diwane.model.Book;
import com.fenlatra.diwane.model.SharedViewModel;
import com.fenlatra.diwane.model.Verse;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fragment implements both adapter listener interfaces, so row taps and row menu actions from
 * the adapter are handled here.
 */
public class PlayingPoemFragment extends Fragment implements PlayingVerseListAdapter.OnPlayingVerseItemListener, PlayingVerseListAdapter.OnMenuItemListener {
    private PlayingVerseListAdapter mPlayingVerseListAdapter;
    private SharedViewModel msharedViewModel;
    private DatabaseHelper mDatabaseHelper;
    private Book mBook;
    /**
     * Verses of mBook in the order getVerseList returns them; an adapter position indexes both
     * this list and the timestamp array.
     */
    private List<Verse> mVerseList;
    private SharedPreferences mSharedPreferences;
    private MediaBrowserConnection mMediaBrowserHelper;
    /**
     * In-memory copy of the "VerseNotes" JSON, keyed by verse id. It is loaded in onCreateView,
     * reloaded in openNote, and written back whole by the save button and deleteNote.
     */
    Map<Integer, String> mVerseNotes;
    private RecyclerView mlVerse;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    public PlayingPoemFragment() {

    }

    /**
     * The strings go into the arguments bundle, so a recreated fragment reads them again in
     * onCreate.
     */
    public static PlayingPoemFragment newInstance(String param1, String param2) {
        PlayingPoemFragment fragment = new PlayingPoemFragment();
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
        View view = inflater.inflate(R.layout.fragment_playing_poem, container, false);
        mlVerse = view.findViewById(R.id.rview_playing_poemcontent);
        DividerItemDecoration divider = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        divider.setDrawable(getResources().getDrawable(R.drawable.versedivider));
        mlVerse.addItemDecoration(divider);
        mDatabaseHelper = new DatabaseHelper(getActivity());
        // Scoped to the activity, so every fragment of that activity that asks with the same owner
        // gets this same instance and the same LiveData values.
        msharedViewModel = new ViewModelProvider(getActivity()).get(SharedViewModel.class);
        mBook = msharedViewModel.getCurrentPlayingPoem().getValue();
        mMediaBrowserHelper = MediaBrowserConnection.getInstance(getContext());
        try {
            // The database must be prepared before any verse query; an IOException becomes an
            // Error instead of leaving the screen without data.
            mDatabaseHelper.createDataBase();
        } catch (IOException ioe) {
            throw new Error("Unable to create database");
        }
        if (mBook != null) {
            mVerseList = mDatabaseHelper.getVerseList(mBook.getId());
        } else {
            // With no poem yet there is nothing to show; the poem observer below fills the list
            // once a poem is set.
            mVerseList = new ArrayList<>();
        }

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean showtranscription = mSharedPreferences.getBoolean("showTranscription", false);
        // showBoth is kept only in preferences, not in the ViewModel, so the observer below reads
        // it again each time the transcription flag changes.
        boolean showbothtranscription = mSharedPreferences.getBoolean("showBoth", false);
        msharedViewModel.setShowTranscription(showtranscription);
        Gson gson = new Gson();
        String json = mSharedPreferences.getString("VerseNotes", null);
        Type type = new TypeToken<Map<Integer, String>>() {
        }.getType();
        // Gson returns null for a null JSON string, so a missing "VerseNotes" key is replaced by
        // an empty map.
        mVerseNotes = gson.fromJson(json, type);
        if (json == null) {
            mVerseNotes = new HashMap<>();
        }
        mPlayingVerseListAdapter = new PlayingVerseListAdapter(getActivity(), mVerseList, this, showtranscription, this);
        mPlayingVerseListAdapter.setmShowBoth(showbothtranscription);
        // Toggling transcription changes the text of every row, so the whole list is rebound
        // rather than single items.
        Observer<Boolean> showTranscriptionObserver = new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean istranscribing) {
                mPlayingVerseListAdapter.setmShowTranscription(istranscribing);
                mPlayingVerseListAdapter.setmShowBoth(mSharedPreferences.getBoolean("showBoth", false));
                mPlayingVerseListAdapter.notifyDataSetChanged();
            }
        };
        // Bound to the view lifecycle, so an observer goes with the view that it serves.
        msharedViewModel.getShowTranscription().observe(getViewLifecycleOwner(), showTranscriptionObserver);


        // The position LiveData must already hold a value here because it is unboxed to int. Both
        // the old and the new rows are notified so the old one loses the highlight and the new one
        // gains it.
        int index = msharedViewModel.getPlayingVersePosition().getValue();
        int oldPosition = mPlayingVerseListAdapter.getCurrentVersePosition();
        mPlayingVerseListAdapter.setCurrentVersePosition(index);
        mPlayingVerseListAdapter.notifyItemChanged(index);
        mPlayingVerseListAdapter.notifyItemChanged(oldPosition);
        mlVerse.smoothScrollToPosition(index);
        mlVerse.setAdapter(mPlayingVerseListAdapter);
        // Kept final so the same observer can be registered again on each new adapter built by the
        // poem observer.
        final RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                // Scrolls to the start of the removed range.
                mlVerse.smoothScrollToPosition(positionStart);

            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                // An insertion jumps straight to the top without animating.
                mlVerse.scrollToPosition(0);

            }
        };
        mPlayingVerseListAdapter.registerAdapterDataObserver(dataObserver);
        msharedViewModel.getCurrentPlayingPoem().observe(getViewLifecycleOwner(), new Observer<Book>() {
            @Override
            public void onChanged(Book book) {
                // Only a poem with a different id reloads the list. When the observer is first
                // registered it receives the current value, which is the same poem as mBook, so it
                // does nothing.
                if (mBook == null || book.getId() != mBook.getId()) {
                    mBook = msharedViewModel.getCurrentPlayingPoem().getValue();
                    mVerseList = mDatabaseHelper.getVerseList(mBook.getId());
                    // A new adapter is built instead of swapping the list, and the data observer is
                    // registered on it too.
                    mPlayingVerseListAdapter = new PlayingVerseListAdapter(getActivity(), mVerseList, PlayingPoemFragment.this, mSharedPreferences.getBoolean("showTranscription", false), PlayingPoemFragment.this);
                    mPlayingVerseListAdapter.registerAdapterDataObserver(dataObserver);
                    mPlayingVerseListAdapter.setmShowBoth(mSharedPreferences.getBoolean("showBoth", false));
                    mlVerse.setAdapter(mPlayingVerseListAdapter);
                    mPlayingVerseListAdapter.notifyDataSetChanged();
                }
            }
        });

        // Finds the last timestamp not above the seek time, which assumes the timestamps ascend.
        // Example with {0, 5000, 12000}: 7000 fails the test at i=1 (not < 5000) and passes at i=2
        // (< 12000), giving position 1; 15000 reaches i=3, equal to the length, giving position 2;
        // a one-element array gives 0 at once.
        Observer<Long> playingTimeObserver = new Observer<Long>() {
            @Override
            public void onChanged(Long seeked) {
                long[] mPlayingPoemTimeStamps = msharedViewModel.getPlayingPoemTimestamps().getValue();
                int i = 1;
                while (i <= mPlayingPoemTimeStamps.length) {
                    if (i == mPlayingPoemTimeStamps.length) {
                        msharedViewModel.setPlayingVersePosition(i - 1);
                        break;
                    }
                    if (seeked < mPlayingPoemTimeStamps[i]) {
                        msharedViewModel.setPlayingVersePosition(i - 1);
                        break;
                    }
                    i++;
                }

            }
        };
        // Bound to the view, like the transcription observer; a new view gets the latest time.
        msharedViewModel.getCurrentPlayingTime().observe(getViewLifecycleOwner(), playingTimeObserver);
        // Each new position moves the highlight from the old row to the new one and scrolls the
        // list to it.
        msharedViewModel.getPlayingVersePosition().observe(getViewLifecycleOwner(), new Observer<Integer>() {
            @Override
            public void onChanged(Integer index) {
                int oldPosition = mPlayingVerseListAdapter.getCurrentVersePosition();
                mPlayingVerseListAdapter.setCurrentVersePosition(index);
                mPlayingVerseListAdapter.notifyItemChanged(index);
                mPlayingVerseListAdapter.notifyItemChanged(oldPosition);
                mlVerse.smoothScrollToPosition(index);
            }
        });
        return view;


    }

    /**
     * Positions without a timestamp are ignored. For example, with 10 verses and 8 timestamps,
     * taps on positions 8 and 9 do nothing.
     */
    @Override
    public void onPlayingVerseItemClick(int position) {
        long[] mPlayingPoemTimeStamps = msharedViewModel.getPlayingPoemTimestamps().getValue();
        if (position < mPlayingPoemTimeStamps.length) {
            mMediaBrowserHelper.getTransportControls().seekTo(mPlayingPoemTimeStamps[position]);
        }

    }

    /**
     * Repeats the highlight and scroll done at view creation, so the list shows the current verse
     * each time the fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        int index = msharedViewModel.getPlayingVersePosition().getValue();
        int oldPosition = mPlayingVerseListAdapter.getCurrentVersePosition();
        mPlayingVerseListAdapter.setCurrentVersePosition(index);
        mPlayingVerseListAdapter.notifyItemChanged(index);
        mPlayingVerseListAdapter.notifyItemChanged(oldPosition);
        mlVerse.smoothScrollToPosition(index);
    }

    @Override
    public void onCopyToClipboard(Verse verse) {
        ClipboardManager clipboard = (ClipboardManager) getActivity()
                .getSystemService(getActivity().getApplicationContext().CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("verse", verse.getText_arabic());
        clipboard.setPrimaryClip(clip);
    }

    @Override
    public void onShareVerse(Verse verse) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareBody = verse.getText_arabic();
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Verse");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        getContext().startActivity(Intent.createChooser(sharingIntent, getContext().getResources().getString(R.string.chooseSharingApp)));

    }

    @Override
    public void onVerseCorrection(Verse verse) {
        Intent mailIntent = new Intent(Intent.ACTION_SEND);
        mailIntent.setData(Uri.parse("mailto:"));
        mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{
                "corrections@mailbox.example"});
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, getContext().getResources().getString(R.string.mailSubject));
        mailIntent.putExtra(Intent.EXTRA_TEXT, getContext().getResources().getString(R.string.mailContent) + verse.getText_arabic());
        mailIntent.setType("application/octet-stream");
        getContext().startActivity(Intent.createChooser(mailIntent, getContext().getResources().getString(R.string.sendEmail)));
    }

    @Override
    public void onVerseAddNote(Verse verse) {
        openNote(verse);
    }

    @Override
    public void onVerseShowNote(Verse verse) {
        Dialog showNoteDialog = new Dialog(getContext());
        showNoteDialog.setContentView(R.layout.verse_note);
        showNoteDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView versetext = showNoteDialog.findViewById(R.id.verse_note_display);
        versetext.setText(mVerseNotes.get(verse.getId()));
        View edit = showNoteDialog.findViewById(R.id.editNote);
        View delete = showNoteDialog.findViewById(R.id.deleteNote);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteNote(verse);
                showNoteDialog.dismiss();
            }
        });
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openNote(verse);
                showNoteDialog.dismiss();
            }
        });
        showNoteDialog.show();
    }


    /**
     * The map is reloaded from preferences so the editor starts from the stored notes, and an
     * existing note for this verse pre-fills the field.
     */
    public void openNote(Verse verse) {
        Dialog noteDialog = new Dialog(getContext());
        noteDialog.setContentView(R.layout.note_dialog);
        noteDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView diwane = noteDialog.findViewById(R.id.diwaneTitle);
        diwane.setText(verse.getBookname());
        TextView verse_note = noteDialog.findViewById(R.id.noteVerse);
        verse_note.setText(verse.getText_arabic());
        diwane.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/me_quran.ttf"));
        verse_note.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Scheherazade-Bold.ttf"));
        TextInputEditText verseComment = noteDialog.findViewById(R.id.verseComment);
        Gson gson = new Gson();
        String json = mSharedPreferences.getString("VerseNotes", null);
        Type type = new TypeToken<Map<Integer, String>>() {
        }.getType();
        mVerseNotes = gson.fromJson(json, type);
        if (json == null) {
            mVerseNotes = new HashMap<>();
        }
        if (mVerseNotes.containsKey(verse.getId())) {
            verseComment.setText(mVerseNotes.get(verse.getId()));
        }
        Button cancel = noteDialog.findViewById(R.id.cancelNote);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                noteDialog.dismiss();
            }
        });
        Button save = noteDialog.findViewById(R.id.saveNote);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saving empty text stores an empty string rather than removing the entry. The
                // whole map is serialized again, and apply() writes it without blocking.
                mVerseNotes.put(verse.getId(), verseComment.getText().toString());
                Gson gson = new Gson();
                String json = gson.toJson(mVerseNotes);
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                editor.putString("VerseNotes", json);
                editor.apply();
                noteDialog.dismiss();
            }
        });

        noteDialog.show();
    }

    /**
     * Removing an id that has no note changes nothing in the map, but the full JSON is still
     * rewritten.
     */
    public void deleteNote(Verse verse) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        mVerseNotes.remove(verse.getId());
        Gson gson = new Gson();
        String json = gson.toJson(mVerseNotes);
        editor.putString("VerseNotes", json);
        editor.apply();
    }


}
