/*
 * Lists the entries of the current book taken from the shared view model, and lets the user open
 * one as a poem or queue the book's audio. Building the view reads the book, picks the title
 * language from preferences, prepares the bundled database and loads the book's list into the
 * adapter. The options menu opens BookBottomSheetDialog with this fragment as its listener. The
 * play callback replaces the player queue with the book's media items and restarts playback, while
 * add-to-playlist appends them and starts playback only when the queue was empty; both keep the
 * player's queue and the view model's copy in step.
 */
package com.fenlatra.diwane;

import android.content.SharedPreferences;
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.fenlatra.diwane.adapter.ListBookAdapter;
import com.fenlatra.diwane.database.DatabaseHelper;
import com.fenlatra.diwane.media.catalogs.ZikrLibrary;
import com.fenlatra.diwane.media.client.MediaBrowserConnection;
import com.fenlatra.diwane.model.Book;
import com.fenlatra.diwane.model.SharedViewModel;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.io.IOException;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link BookContentFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class BookContentFragment extends Fragment implements BookBottomSheetDialog.BookBottomSheetListener {

    private SharedViewModel msharedViewModel;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    /**
     * Current book, read once from the view model when the view is built and then kept in step by
     * the observer.
     */
    private Book mBook;
    /**
     * Entries of the current book in the order the adapter shows them, so a click position indexes
     * straight into this list.
     */
    private List<Book> mBookList;
    private DatabaseHelper mDatabaseHelper;
    private SharedPreferences mSharedPreferences;
    private ListBookAdapter mListBookAdapter;
    private ListView mlBook;
    /**
     * Shared connection to the media browser service, obtained through getInstance.
     */
    private MediaBrowserConnection mMediaBrowserHelper;

    public BookContentFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment BookContentFragment.
     */
    public static BookContentFragment newInstance(String param1, String param2) {
        BookContentFragment fragment = new BookContentFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the book menu never appears.
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_book_content, container, false);
        Toolbar toolbar = view.findViewById(R.id.book_toolbar);
        ((AppCompatActivity) (getActivity())).setSupportActionBar(toolbar);

        // Get the shared media browser connection
        mMediaBrowserHelper = MediaBrowserConnection.getInstance(getContext());

        mlBook = view.findViewById(R.id.listview_bookcontent);

        mDatabaseHelper = new DatabaseHelper(getActivity());

        // Scoped to the activity, so this fragment and the other screens hosted by the activity
        // share one current book, current poem and playlist.
        msharedViewModel = new ViewModelProvider(getActivity()).get(SharedViewModel.class);

        // The book is read right away because the title and the list below need it now; the
        // observer afterwards only updates mBook and does not refresh the title or the list.
        mBook = msharedViewModel.getCurrentBook().getValue();

        msharedViewModel.getCurrentBook().observe(getViewLifecycleOwner(), new Observer<Book>() {
            @Override
            public void onChanged(Book book) {
                // Keep the current book in sync with the view model
                mBook = book;
            }
        });

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Boolean showTranscription = mSharedPreferences.getBoolean("showTranscription", false);
        Boolean showBoth = mSharedPreferences.getBoolean("showBoth", false);

        TextView bookTitleTextView = view.findViewById(R.id.booktitle);

        // The original name is shown unless transcription alone is chosen: showTranscription true
        // with showBoth false gives the transcription, while showBoth true gives the name whatever
        // showTranscription is.
        if (!showTranscription || showBoth) {
            bookTitleTextView.setText(mBook.getName());

        } else {
            bookTitleTextView.setText(mBook.getNameTranscription());
        }
        try {
            // Must run before getBookList reads from the database; an IOException becomes an Error
            // that ends the app.
            mDatabaseHelper.createDataBase();
        } catch (IOException mIOException) {
            throw new Error("Unable to create database");
        }

        mBookList = mDatabaseHelper.getBookList(mBook.getId());
        // Publishes the display choice in the view model so other screens follow it too.
        msharedViewModel.setShowTranscription(showTranscription);
        mListBookAdapter = new ListBookAdapter(getActivity(), mBookList);
        mListBookAdapter.setmShowTranscription(showTranscription);
        mListBookAdapter.setmShowBoth(showBoth);

        mlBook.setAdapter(mListBookAdapter);

        mlBook.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The position maps onto mBookList because the adapter was built from this same
                // list.
                Book clickedBook = mBookList.get(position);
                msharedViewModel.setCurrentPoem(clickedBook);
                // Replaces this fragment in the main frame and adds the step to the back stack, so
                // Back returns to the book.
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.main_frame_layout, new PoemContentFragment());
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items that other screens put into the menu, so only the book menu
        // remains.
        menu.clear();
        inflater.inflate(R.menu.book_menu, menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle main menu item click here.
        int id = item.getItemId();
        boolean value = false;

        if (id == R.id.action_menu_book) {
            // Show the BookBottomSheetDialog
            BookBottomSheetDialog bookBottomSheetDialog = new BookBottomSheetDialog();
            // Setting the listener here means the dialog skips its own lookup of the hosted
            // fragment.
            bookBottomSheetDialog.setBookBottomSheetListener(BookContentFragment.this);
            bookBottomSheetDialog.show(getActivity().getSupportFragmentManager(), "exampleBottomSheet");
            value = true;
        }  else {
            value = super.onOptionsItemSelected(item);
        }

        return value;
    }

    @Override
    public void onPlayClicked() {
        // The size is taken before the queue changes; zero means the playlist was empty before
        // this call, which decides below whether the player sheet is expanded.
        List<MediaBrowserCompat.MediaItem> playlist = msharedViewModel.getPlaylist().getValue();
        int queueSize = playlist.size();

        // Makes the player sheet and the margin reserved for it visible.
        getActivity().findViewById(R.id.bottom_margin).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.bottomSheet).setVisibility(View.VISIBLE);

        // The player's queue and the view model's copy are both emptied and then filled from the
        // same list in the same order, so the two stay equal.
        mMediaBrowserHelper.emptyQueueItem();
        msharedViewModel.emptyQueueItem();
        List<MediaBrowserCompat.MediaItem> mediaItemList= ZikrLibrary.getMediaItems(mBook.getId());
        for (MediaBrowserCompat.MediaItem item: mediaItemList) {
            mMediaBrowserHelper.addQueueItem(item);
            msharedViewModel.addQueueItem(item);
        }

        // Sends stop and then play, so any running track is stopped before playback is requested
        // on the rebuilt queue.
        mMediaBrowserHelper.getTransportControls().stop();
        mMediaBrowserHelper.getTransportControls().play();
        // Only when the playlist was empty before, the player sheet is expanded 2000 ms later on
        // the main thread; otherwise the sheet keeps its current state.
        if (queueSize == 0) {
            final BottomSheetBehavior bottomSheetBehavior =BottomSheetBehavior.from(getActivity().findViewById(R.id.bottomSheet));

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }, 2000);
        }

    }

    @Override
    public void onAddToPlaylistClicked() {
        List<MediaBrowserCompat.MediaItem> playlist = msharedViewModel.getPlaylist().getValue();
        // Same size check as onPlayClicked, but here the queue is not emptied, so the book's items
        // go after any that are already queued.
        int queueSize = playlist.size();

        getActivity().findViewById(R.id.bottom_margin).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.bottomSheet).setVisibility(View.VISIBLE);

        List<MediaBrowserCompat.MediaItem> mediaItemList= ZikrLibrary.getMediaItems(mBook.getId());
        for (MediaBrowserCompat.MediaItem item: mediaItemList) {
            mMediaBrowserHelper.addQueueItem(item);
            msharedViewModel.addQueueItem(item);
        }

        // With an empty queue before the call, playback starts and the sheet expands after 2
        // seconds; with a non-empty queue only a toast is shown and playback is not touched.
        if (queueSize == 0) {
            mMediaBrowserHelper.getTransportControls().play();
            final BottomSheetBehavior bottomSheetBehavior =BottomSheetBehavior.from(getActivity().findViewById(R.id.bottomSheet));

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }, 2000);
        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.added_to_playlist), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


    }

}
