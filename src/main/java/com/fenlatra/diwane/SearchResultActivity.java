/*
 * Activity that lists verses found by a text search of the database. At launch it reads its
 * intent: an ACTION_SEARCH intent runs the query, and any other launch loads the verse list for
 * the fixed id 10000. Its action bar hosts a SearchView whose searchable target is this activity,
 * so later queries arrive through onNewIntent, pass to handleIntent and then doSearch, which also
 * shows the search-mode label when nothing matches. While in the foreground the window is full
 * screen and kept awake.
 */
package com.fenlatra.diwane;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.fenlatra.diwane.adapter.ListVerseSearchAdapter;
import com.fenlatra.diwane.database.DatabaseHelper;
import com.fenlatra.diwane.model.Verse;

import java.io.IOException;
import java.util.List;

public class SearchResultActivity extends AppCompatActivity implements ListVerseSearchAdapter.OnSearchItemListener {

    private RecyclerView mlVerse;
    private DatabaseHelper mDatabaseHelper;
    private List<Verse> mVerseList;
    private ListVerseSearchAdapter mListVerseSearchAdapter;
    private TextView mSearchMode;
    private SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_content);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mSearchMode = findViewById(R.id.search_mode);
        mlVerse = findViewById(R.id.rview_searchresult);
        //Divider
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getApplicationContext(), DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.versedivider));
        mlVerse.addItemDecoration(dividerItemDecoration);

        mDatabaseHelper = new DatabaseHelper(this);
        try {
            mDatabaseHelper.createDataBase();
        } catch (IOException e) {
            throw new Error("Unable to create database");
        }
        Intent intent = getIntent();
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            // The query text arrives in the SearchManager.QUERY extra.
            String query = intent.getStringExtra(SearchManager.QUERY);
            mVerseList = mDatabaseHelper.getSearchVerseList(query);
            mListVerseSearchAdapter = new ListVerseSearchAdapter(this, mVerseList, this);
            mlVerse.setAdapter(mListVerseSearchAdapter);
        } else {
            // A launch without a search action loads getVerseList with the fixed id 10000.
            mVerseList = mDatabaseHelper.getVerseList(10000);
            mListVerseSearchAdapter = new ListVerseSearchAdapter(this, mVerseList, this);
            mlVerse.setAdapter(mListVerseSearchAdapter);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest search rather than the
        // launching intent.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            // searchView is set in onCreateOptionsMenu; passing false updates the field's text
            // without resubmitting, so no new search intent is fired.
            searchView.setQuery(query, false);
            doSearch(query);
        }
    }

    private void doSearch(String query) {
        mVerseList = mDatabaseHelper.getSearchVerseList(query);
        // An empty result shows a toast and the search-mode label; otherwise the label is hidden
        // with INVISIBLE, so it still keeps its space in the layout.
        if (mVerseList.size() == 0){
            Toast.makeText(this, "No result found", Toast.LENGTH_LONG).show();
            mSearchMode.setVisibility(View.VISIBLE);
        }
        else {
            mSearchMode.setVisibility(View.INVISIBLE);
        }
        mListVerseSearchAdapter = new ListVerseSearchAdapter(this, mVerseList, this);
        mlVerse.setAdapter(mListVerseSearchAdapter);
    }

    /**
     * Opens the poem of the tapped verse at that verse in SingleActivity.
     */
    @Override
    public void onSearchItemClick(int position) {
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        Verse verse = mVerseList.get(position);
        Intent intent = new Intent(this, SingleActivity.class);
        intent.putExtra(SingleActivity.EXTRA_POEM_ID, verse.getBookId());
        intent.putExtra(SingleActivity.EXTRA_VERSE_ORDER, verse.getOrder());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        // Expanding the action item and turning off iconified mode opens the search field with
        // focus as soon as the menu is built.
        item.expandActionView();
        searchView = (SearchView) item.getActionView();
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setIconified(false);
        searchView.requestFocusFromTouch();
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Using this activity as the searchable component sends submitted queries back here as
        // ACTION_SEARCH intents.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(new ComponentName(this,
                SearchResultActivity.class)));
        searchView.setQueryHint(getResources().getString(R.string.search_hint));
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The keep-awake flag is cleared on both pause and destroy, so the screen stays on only
        // while this activity is resumed.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Full screen and keep-awake are reapplied on every resume, pairing with the clearing in
        // onPause.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
