/*
 * Shows the user's favourite poems as a list and lets them open one or queue all of them for
 * playback. onCreateView reads a comma-separated id list from the "favoritePoems" preference,
 * falling back to a built-in list, asks DatabaseHelper for the matching books and binds them
 * through ListBookAdapter. A tapped row is published to the SharedViewModel as the current poem,
 * and PoemContentFragment takes over the main frame. The book menu opens BookBottomSheetDialog
 * with this fragment as listener, and its play and add callbacks turn the same id string into
 * media items and push each one into both the MediaBrowserConnection queue and the view model's
 * playlist, keeping the two in step.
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
 * Use the {@link TaggedBookContentFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class TaggedBookContentFragment extends Fragment implements BookBottomSheetDialog.BookBottomSheetListener {
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private SharedPreferences mSharedPreferences;
    private ListBookAdapter mListBookAdapter;
    private SharedViewModel msharedViewModel;
    private MediaBrowserConnection mMediaBrowserHelper;
    private DatabaseHelper mDatabaseHelper;
    private ListView mlBook;
    private Book mBook;
    private List<Book> mBookList;
    String mFavoritePoems;

    public TaggedBookContentFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment TaggedBookContentFragment.
     */
    public static TaggedBookContentFragment newInstance(String param1, String param2) {
        TaggedBookContentFragment fragment = new TaggedBookContentFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called and book_menu appears in the toolbar that
        // onCreateView installs.
        setHasOptionsMenu(true);

        // Arguments exist only when the fragment was built through newInstance; the plain
        // constructor leaves both fields null.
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
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        mMediaBrowserHelper = MediaBrowserConnection.getInstance(getContext());
        mlBook = view.findViewById(R.id.listview_bookcontent);
        mDatabaseHelper = new DatabaseHelper(getActivity());
        // Scoped to the activity rather than the fragment, so the current book, current poem and
        // playlist are shared with PoemContentFragment and other fragments of the same activity.
        msharedViewModel = new ViewModelProvider(getActivity()).get(SharedViewModel.class);
        // Read once for the initial value; the observer below keeps mBook in step for as long as
        // the view lifecycle owner is active.
        mBook = msharedViewModel.getCurrentBook().getValue();
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        msharedViewModel.getCurrentBook().observe(getViewLifecycleOwner(), new Observer<Book>() {
            @Override
            public void onChanged(Book book) {
                mBook = book;
            }
        });
        TextView mTitle = view.findViewById(R.id.booktitle);
        mTitle.setText(R.string.action_favourite);
        //Create database
        try {
            // Must succeed before getTaggedBookList runs; an IOException is rethrown as an Error,
            // so the code below only runs once createDataBase returns normally.
            mDatabaseHelper.createDataBase();
        } catch (IOException ioe) {
            throw new Error("Unable to create database");
        }

        //get preferences
        mFavoritePoems = mSharedPreferences.getString("favoritePoems", "101,122,210,219,222,333,406,411,512,601,608,903,905,909,924");
        //construct list Book
        mBookList = mDatabaseHelper.getTaggedBookList(mFavoritePoems);

        mListBookAdapter = new ListBookAdapter(getActivity(), mBookList);
        mlBook.setAdapter(mListBookAdapter);

        //Listen for clicks on the list
        mlBook.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The position maps straight into mBookList because the adapter was built on this
                // very list with no filtering.
                Book currentPoem = mBookList.get(position);

                msharedViewModel.setCurrentPoem(currentPoem);

                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.main_frame_layout, new PoemContentFragment());
                // Added to the back stack so Back returns to this list instead of leaving the
                // screen.
                transaction.addToBackStack(null);
                transaction.commit();

            }
        });

        return view;

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.book_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_menu_book) {
            BookBottomSheetDialog bottomSheet = new BookBottomSheetDialog();
            // The sheet reports its choice back through onPlayClicked or onAddToPlaylistClicked of
            // this fragment.
            bottomSheet.setBookBottomSheetListener(this);
            bottomSheet.show(getActivity().getSupportFragmentManager(),
                    "exampleBottomSheet");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPlayClicked() {
        // Captured before the queue is emptied, so it tells whether anything was queued before;
        // e.g. a playlist of 3 gives 3 and the sheet is not expanded again, while 0 means the
        // player panel opens for the first time.
        final int previousQueueSize = msharedViewModel.getPlaylist().getValue().size();
        View mBottomMargin = getActivity().findViewById(R.id.bottom_margin);
        // The margin and the player sheet are made visible before queuing, so the player area
        // shows even if it was hidden.
        mBottomMargin.setVisibility(View.VISIBLE);
        View mBottomSheet = getActivity().findViewById(R.id.bottomSheet);
        mBottomSheet.setVisibility(View.VISIBLE);

        //First empty the playlist
        mMediaBrowserHelper.emptyQueueItem();
        // Both queues are cleared and then filled in the same order so the service queue and the
        // view model's playlist hold the same tracks.
        msharedViewModel.emptyQueueItem();

        List<MediaBrowserCompat.MediaItem> tracks = ZikrLibrary.getMediaItems(mFavoritePoems);
        for (MediaBrowserCompat.MediaItem track : tracks) {
            mMediaBrowserHelper.addQueueItem(track);
            msharedViewModel.addQueueItem(track);
        }
        // Stopping before play makes playback start from the new queue rather than resume the
        // track that was playing.
        mMediaBrowserHelper.getTransportControls().stop();

        mMediaBrowserHelper.getTransportControls().play();
        //BottomSheetBehavior will be shown only if there was no item in the playlist
        if (previousQueueSize == 0) {
            final BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(getActivity().findViewById(R.id.bottomSheet));
            // The sheet is expanded 2000 ms later on the main thread rather than at once; when the
            // queue already had items its current state is left alone.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(
                    new Runnable() {
                        public void run() {
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        }
                    }, 2000);
        }

    }

    @Override
    public void onAddToPlaylistClicked() {
        // Unlike onPlayClicked, the current queue is kept and the favourites are appended after
        // it.
        final int previousQueueSize = msharedViewModel.getPlaylist().getValue().size();
        View mBottomMargin = getActivity().findViewById(R.id.bottom_margin);
        mBottomMargin.setVisibility(View.VISIBLE);
        View mBottomSheet = getActivity().findViewById(R.id.bottomSheet);
        mBottomSheet.setVisibility(View.VISIBLE);
        List<MediaBrowserCompat.MediaItem> tracks = ZikrLibrary.getMediaItems(mFavoritePoems);
        for (MediaBrowserCompat.MediaItem track : tracks) {
            mMediaBrowserHelper.addQueueItem(track);
            msharedViewModel.addQueueItem(track);
        }
        // Playback starts only when the queue was empty; otherwise the current track keeps playing
        // and a toast confirms the additions.
        if (previousQueueSize == 0) {

            mMediaBrowserHelper.getTransportControls().play();
            final BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(getActivity().findViewById(R.id.bottomSheet));
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(
                    new Runnable() {
                        public void run() {
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        }
                    }, 2000);
        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.added_to_playlist), Toast.LENGTH_LONG).show();
        }

    }
}
