/*
 * Shows the verses of the poem held as the current poem in the shared view model, loaded from the
 * database into a RecyclerView, and lets the user step to neighbouring poems, play or queue the
 * poem's audio, mark it as a favourite and attach notes to single verses. SharedViewModel supplies
 * the current poem and the playlist, and carries the transcription toggle. The bottom sheet dialog
 * and the verse adapter's item menu call back into this fragment. Favourites live in default
 * SharedPreferences as a comma-separated id string, and notes as a JSON map from verse id to text.
 * mVerseNotes mirrors that map in memory and is pushed to the adapter after every change.
 * onCreateView must run before any callback, because it sets up the database helper, preferences,
 * adapter and current book that the callbacks use.
 */
package com.fenlatra.diwane;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.fenlatra.diwane.adapter.ListVerseAdapter;
import com.fenlatra.diwane.database.DatabaseHelper;
import com.fenlatra.diwane.media.catalogs.ZikrLibrary;
import com.fenlatra.diwane.media.client.MediaBrowserConnection;
import com.fenlatra.diwane.model.Book;
import com.fenlatra.diwane.model.SharedViewModel;
import com.fenlatra.diwane.model.Verse;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link PoemContentFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PoemContentFragment extends Fragment implements PoemBottomSheetDialog.PoemBottomSheetListener, ListVerseAdapter.OnMenuItemListener{
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private DatabaseHelper mDatabaseHelper;
    private List<Verse> mVerseList;
    private String mParam1;
    private String mParam2;
    private RecyclerView mlVerse;
    private Book mBook;
    private ListVerseAdapter mListVerseAdapter;
    private SharedViewModel msharedViewModel;
    /**
     * Position of the verse to scroll to; -1 means none, and only non-negative values trigger a
     * scroll in onCreateView.
     */
    private int mScrollToPosition;
    private MediaBrowserConnection mMediaBrowserHelper;
    private SharedPreferences mSharedPreferences;
    /**
     * Filled when the options menu action runs, and kept in the saved state; the favourite
     * callbacks edit this string, so they rely on the bottom sheet having been opened from that
     * menu first.
     */
    String mFavoritePoems;
    /**
     * In-memory copy of the "VerseNotes" preference, keyed by verse id; it is replaced on every
     * openNote call and written back whole on save or delete.
     */
    private Map<Integer, String> mVerseNotes;

    public PoemContentFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment PoemContentFragment.
     */
    public static PoemContentFragment newInstance(String param1, String param2, int scrolltoposition) {
        // The two strings and the verse position go into the arguments bundle, so they survive
        // fragment recreation; onCreate reads them back.
        PoemContentFragment fragment = new PoemContentFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        args.putInt("ScrollToPosition", scrolltoposition);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        // The -1 default stays whenever there are no arguments, as with the fragments built by the
        // next and previous buttons, so those open without scrolling.
        mScrollToPosition = -1;

        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
            mScrollToPosition = getArguments().getInt("ScrollToPosition");
        }
        if (savedInstanceState != null) {
            mFavoritePoems = savedInstanceState.getString("favoritePoems");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_poem_content, container, false);
        Toolbar myToolbar = view.findViewById(R.id.poem_toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(myToolbar);
        mMediaBrowserHelper = MediaBrowserConnection.getInstance(getContext());
        mlVerse = view.findViewById(R.id.rview_poemcontent);
        //Divider
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.versedivider));
        mlVerse.addItemDecoration(dividerItemDecoration);

        mDatabaseHelper = new DatabaseHelper(getActivity());
        msharedViewModel = new ViewModelProvider(getActivity()).get(SharedViewModel.class);
        // The poem comes from the shared view model, not from the arguments, so it must already be
        // set before this fragment is shown; every later use of mBook depends on it.
        mBook = msharedViewModel.getCurrentPoem().getValue();

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean mShowTranscritpion = mSharedPreferences.getBoolean("showTranscription", false);
        boolean showBoth = mSharedPreferences.getBoolean("showBoth", false);

        //VERSE NOTE
        Gson gson = new Gson();
        String json = mSharedPreferences.getString("VerseNotes", null);
        Type type = new TypeToken<Map<Integer, String>>() {
        }.getType();
        // When no notes have been saved, the key is absent, json is null and Gson returns null, so
        // the check below substitutes an empty map.
        mVerseNotes = gson.fromJson(json, type);
        if (json == null) {
            mVerseNotes = new HashMap<>();
        }

        TextView mTvPoemTitle = view.findViewById(R.id.poem_title);
        // The transcribed title is used only when transcription is on and showBoth is off; with
        // showBoth on, the plain name is shown even if transcription is enabled.
        if (mShowTranscritpion && !showBoth) {
            mTvPoemTitle.setText(mBook.getNameTranscription());
        } else {
            mTvPoemTitle.setText(mBook.getName());
        }
        try {
            // Database setup runs before the verse query below; an IOException is rethrown as an
            // Error, which stops the app rather than showing an empty poem.
            mDatabaseHelper.createDataBase();
        } catch (IOException e) {
            throw new Error("Unable to create database");
        }

        // Seeds the view model with the stored preference; the observer registered below receives
        // this value and any later change, and it rebinds every row.
        msharedViewModel.setShowTranscription(mShowTranscritpion);
        mVerseList = mDatabaseHelper.getVerseList(mBook.getId());
        mListVerseAdapter = new ListVerseAdapter(getActivity(), mVerseList, mShowTranscritpion, this);
        mListVerseAdapter.setmShowBoth(showBoth);
        mlVerse.setAdapter(mListVerseAdapter);
        mListVerseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                mlVerse.smoothScrollToPosition(positionStart);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                //move the recyclerview to first
                mlVerse.scrollToPosition(0);
            }
        });
        Observer<Boolean> showTranscriptionObserver = new Observer<Boolean>() {
            @Override
            public void onChanged(final Boolean newName) {
                mListVerseAdapter.setmShowTranscription(newName);
                mListVerseAdapter.setmShowBoth(mSharedPreferences.getBoolean("showBoth", false));
                mListVerseAdapter.notifyDataSetChanged();
            }
        };
        // The observer is bound to this fragment's view, so a poem left behind stops receiving
        // values.
        msharedViewModel.getShowTranscription().observe(getViewLifecycleOwner(), showTranscriptionObserver);
        // Scroll to the requested verse when a position was passed
        if (mScrollToPosition >= 0) {
            mlVerse.smoothScrollToPosition(mScrollToPosition);
        }

        //Next button
        FloatingActionButton mNextPoem = view.findViewById(R.id.next_poem);
        mNextPoem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getNextBook returns null past the last poem, and the click then does nothing.
                Book nextBook = mDatabaseHelper.getNextBook(mBook.getId());
                if (nextBook == null) return;
                // The new poem is stored in the view model before the replace, because the fresh
                // fragment has no arguments and reads its poem from there in onCreateView.
                msharedViewModel.setCurrentPoem(nextBook);
                FragmentManager fm = getFragmentManager();
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.replace(R.id.main_frame_layout, new PoemContentFragment());
                // The transaction is not added to the back stack, so Back does not return to the
                // previous poem.
                fragmentTransaction.commit();
            }
        });
        //Previous button
        FloatingActionButton mPrevPoem = view.findViewById(R.id.prev_poem);
        mPrevPoem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirrors the next button: null before the first poem means nothing happens.
                Book prevBook = mDatabaseHelper.getPreviousBook(mBook.getId());
                if (prevBook == null) return;
                msharedViewModel.setCurrentPoem(prevBook);
                FragmentManager fm = getFragmentManager();
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.replace(R.id.main_frame_layout, new PoemContentFragment());
                fragmentTransaction.commit();
            }
        });


        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.poem_menu, menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_menu_poem) {
            // While "defaultFavorite" is true (also its default), the built-in id list is used and
            // any stored string is ignored. Once the user adds or removes a favourite, the flag is
            // false and the stored string is read, with the same list as fallback.
            if(mSharedPreferences.getBoolean("defaultFavorite", true)){
                mFavoritePoems = "101,122,210,219,222,333,406,411,512,601,608,903,905,909,924";
            }else {
                mFavoritePoems = mSharedPreferences.getString("favoritePoems",
                        "101,122,210,219,222,333,406,411,512,601,608,903,905,909,924");
            }
            // Membership is a test for the whole id between commas; for example, id 122 against
            // "101,122,210" gives true, and id 22 gives false.
            boolean mPoemIsInFavorite = ("," + mFavoritePoems + ",").contains("," + mBook.getId() + ",");
            PoemBottomSheetDialog poembottomSheetdialog = new PoemBottomSheetDialog();
            poembottomSheetdialog.setPoemBottomSheetListener(this);
            poembottomSheetdialog.setmPoemIsInFavorite(mPoemIsInFavorite);
            poembottomSheetdialog.show(getActivity().getSupportFragmentManager(), "exampleBottomSheet");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPlayClicked() {
        // The playlist size is read before the queue is cleared, so it reflects what was queued
        // earlier; it decides whether the player sheet auto-expands.
        int playlist_size = msharedViewModel.getPlaylist().getValue().size();
        getActivity().findViewById(R.id.bottom_margin).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.bottomSheet).setVisibility(View.VISIBLE);

        msharedViewModel.setCurrentPlayingPoem(msharedViewModel.getCurrentPoem().getValue());
        String mediaId = String.valueOf(msharedViewModel.getCurrentPlayingPoem().getValue().getId());
        // The media session queue and the view model's copy are both emptied, and then both get
        // the same item, so they stay in step.
        mMediaBrowserHelper.emptyQueueItem();
        msharedViewModel.emptyQueueItem();
        MediaBrowserCompat.MediaItem mediaItem = ZikrLibrary.getMediaItem(mediaId);
        // With no media item for this id, the bottom sheet is still made visible, but nothing is
        // queued or played.
        if (mediaItem != null) {
            mMediaBrowserHelper.addQueueItem(mediaItem);
            msharedViewModel.addQueueItem(mediaItem);
            // Stop before play restarts playback on the newly queued single item instead of
            // resuming whatever was playing.
            mMediaBrowserHelper.getTransportControls().stop();
            mMediaBrowserHelper.getTransportControls().play();
            // Only when nothing was queued before does the sheet expand, after a 2000 ms delay on
            // the main thread.
            if (playlist_size == 0) {
                final BottomSheetBehavior sheetBehavior = BottomSheetBehavior.from(getActivity().findViewById(R.id.bottomSheet));
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }, 2000);
            }
        }
    }

    @Override
    public void onAddToPlaylistClicked() {
        // Unlike play, this keeps the existing queue and appends the current poem to both the
        // session queue and the view model's copy.
        int playlist_size = msharedViewModel.getPlaylist().getValue().size();
        getActivity().findViewById(R.id.bottom_margin).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.bottomSheet).setVisibility(View.VISIBLE);
        String mediaId = String.valueOf(msharedViewModel.getCurrentPoem().getValue().getId());
        if (ZikrLibrary.getMediaItem(mediaId) != null) {
            mMediaBrowserHelper.addQueueItem(ZikrLibrary.getMediaItem(mediaId));
            msharedViewModel.addQueueItem(ZikrLibrary.getMediaItem(mediaId));
            // An empty queue before the append means playback starts and the sheet expands after
            // 2000 ms; otherwise a toast confirms the addition.
            if (playlist_size == 0) {
                mMediaBrowserHelper.getTransportControls().play();
                final BottomSheetBehavior sheetBehavior = BottomSheetBehavior.from(getActivity().findViewById(R.id.bottomSheet));
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }, 2000);
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.added_to_playlist),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onAddTofavorite() {
        // Appends with a comma, for example "101,122" plus id 305 gives "101,122,305"; clearing
        // "defaultFavorite" makes the menu read this stored string from now on.
        mFavoritePoems = mFavoritePoems + "," + String.valueOf(mBook.getId());
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("favoritePoems", mFavoritePoems);
        editor.putBoolean("defaultFavorite",false);
        editor.apply();
    }

    @Override
    public void onRemoveFromFavorie() {
        // The whole id between commas is cut out and then stray commas are collapsed. Removing 122
        // from "101,122,210" gives ",101,210," and the last two regexes strip its outer commas;
        // "1122" stays whole.
        mFavoritePoems = ("," + mFavoritePoems + ",").replace("," + mBook.getId() + ",", ",");
        mFavoritePoems = mFavoritePoems.replace(",,", ",");
        mFavoritePoems = mFavoritePoems.replaceAll("(,$)", "");
        mFavoritePoems = mFavoritePoems.replaceAll("(^,)","");
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("favoritePoems", mFavoritePoems);
        editor.putBoolean("defaultFavorite",false);
        editor.apply();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("favoritePoems", mFavoritePoems);

    }


    @Override
    public void onCopyToClipboard(Verse verse) {
        // Only the Arabic text of the verse is copied, under the clip label "verse".
        ClipboardManager mClipboardManager = (ClipboardManager)
                getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData mClipData = ClipData.newPlainText("verse",
                verse.getText_arabic());
        mClipboardManager.setPrimaryClip(mClipData);
    }

    @Override
    public void onShareVerse(Verse verse) {
        // Sends the verse's Arabic text as plain text with the subject "Verse", and the user picks
        // the receiving app from a chooser.
        Intent share = new android.content.Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        String text = verse.getText_arabic();
        String subject = "Verse";
        share.putExtra(Intent.EXTRA_SUBJECT, subject);
        share.putExtra(Intent.EXTRA_TEXT, text);
        getContext().startActivity(Intent.createChooser(share,
                getContext().getResources().getString(R.string.chooseSharingApp)));
    }

    @Override
    public void onVerseCorrection(Verse verse) {
        // Builds a send intent addressed to the corrections mailbox, with the verse text appended
        // to the localized mail body, and offers it through a chooser.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL,
                new String[]{"corrections@mail.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT,
                getContext().getResources().getString(R.string.mailSubject));
        intent.putExtra(Intent.EXTRA_TEXT,
                getContext().getResources().getString(R.string.mailContent)
                        + verse.getText_arabic());
        intent.setType("application/octet-stream");
        getContext().startActivity(Intent.createChooser(intent,
                getContext().getResources().getString(R.string.sendEmail)));
    }

    @Override
    public void onVerseAddNote(Verse verse) {

        openNote(verse);
    }

    @Override
    public void onVerseShowNote(final Verse verse) {
        // Shows the note held in mVerseNotes for this verse; delete removes it and edit reopens
        // the editor, and both dismiss this dialog after acting.
        final Dialog note_dialog = new Dialog(getContext());
        note_dialog.setContentView(R.layout.verse_note);
        note_dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView noteDisplay = note_dialog.findViewById(R.id.verse_note_display);
        noteDisplay.setText(mVerseNotes.get(verse.getId()));

        //Delete Note from shared preference
        note_dialog.findViewById(R.id.deleteNote)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteNote(verse);
                        note_dialog.dismiss();
                    }
                });
        //Edit Note from shared preference
        note_dialog.findViewById(R.id.editNote)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openNote(verse);
                        note_dialog.dismiss();
                    }
                });

        note_dialog.show();
    }

    /**
     * Open Note
     *
     * @param verse the verse object
     */
    public void openNote(final Verse verse) {
        //prepare dialog
        final Dialog mNote_dialog = new Dialog(getContext());
        // The dialog fills the screen width and wraps its height, and shows the poem name and
        // verse text in bundled Arabic fonts above the comment field.
        mNote_dialog.setContentView(R.layout.note_dialog);
        mNote_dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView dialogTitle = mNote_dialog.findViewById(R.id.diwaneTitle);
        dialogTitle.setText(verse.getBookname());
        TextView dialogVerse = mNote_dialog.findViewById(R.id.noteVerse);
        dialogVerse.setText(verse.getText_arabic());
        dialogTitle.setTypeface(Typeface.createFromAsset(
                getContext().getAssets(), "fonts/me_quran.ttf"));
        dialogVerse.setTypeface(Typeface.createFromAsset(
                getContext().getAssets(), "fonts/Scheherazade-Bold.ttf"));
        final TextInputEditText mVerseComment = mNote_dialog.findViewById(R.id.verseComment);

        // Get notes
        Gson gson = new Gson();
        // Notes are reloaded from preferences each time, so the map edited below matches what is
        // stored, even if it was changed since onCreateView.
        String json = mSharedPreferences.getString("VerseNotes", null);
        Type type = new TypeToken<Map<Integer, String>>() {
        }.getType();
        mVerseNotes = gson.fromJson(json, type);

        if (json == null) {
            mVerseNotes = new HashMap<>();
        }

        //display previous comment if it exist
        if (mVerseNotes.containsKey(verse.getId())) {
            mVerseComment.setText(mVerseNotes.get(verse.getId()));
        }
        //cancel note dialog
        final Button mCanceNote = mNote_dialog.findViewById(R.id.cancelNote);
        mCanceNote.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mNote_dialog.dismiss();
            }
        });
        //save note in shared preferences
        Button mSaveNote = mNote_dialog.findViewById(R.id.saveNote);
        mSaveNote.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Saving replaces any earlier note for this verse id; an empty field is stored as
                // an empty string, not removed.
                mVerseNotes.put(verse.getId(), mVerseComment.getText().toString());

                //save shared preferences
                Gson gson = new Gson();
                // The whole map is serialized and written with apply(), which persists in the
                // background; then the adapter gets the updated map and rebinds all rows to show
                // the change.
                String json = gson.toJson(mVerseNotes);
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                editor.putString("VerseNotes", json);
                editor.apply();
                mNote_dialog.dismiss();
                mListVerseAdapter.setmVerseNotes(mVerseNotes);
                mListVerseAdapter.notifyDataSetChanged();

            }
        });
        mNote_dialog.show();
    }

    /**
     * Delete Note from shared preferences
     */
    public void deleteNote(Verse verse) {
        // Removing an id with no note leaves the map unchanged, but the JSON is still rewritten
        // and the adapter still refreshed.
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        mVerseNotes.remove(verse.getId());
        Gson mGson = new Gson();
        String mJsonVerseNote = mGson.toJson(mVerseNotes);
        editor.putString("VerseNotes", mJsonVerseNote);
        editor.apply();
        mListVerseAdapter.setmVerseNotes(mVerseNotes);
        mListVerseAdapter.notifyDataSetChanged();
    }
}
