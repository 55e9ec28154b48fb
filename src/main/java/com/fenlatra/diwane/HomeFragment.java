package com.fenlatra.diwane;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.fenlatra.diwane.adapter.ListBookAdapter;
import com.fenlatra.diwane.database.DatabaseHelper;
import com.fenlatra.diwane.model.Book;
import com.fenlatra.diwane.model.SharedViewModel;

import java.util.List;

/**
 * The home screen: the top-level books. A tap makes a book the current one and opens it.
 */
public class HomeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_book_content, container, false);
        Toolbar toolbar = view.findViewById(R.id.book_toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((TextView) view.findViewById(R.id.booktitle)).setText(R.string.app_name);
        final SharedViewModel sharedViewModel = new ViewModelProvider(getActivity()).get(SharedViewModel.class);
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // SingleActivity has put the database in place before any fragment is shown.
        final List<Book> books = new DatabaseHelper(getActivity()).getBookList(0);
        final ListBookAdapter adapter = new ListBookAdapter(getActivity(), books);
        sharedViewModel.getShowTranscription().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean showTranscription) {
                adapter.setmShowTranscription(showTranscription);
                adapter.setmShowBoth(preferences.getBoolean("showBoth", false));
                adapter.notifyDataSetChanged();
            }
        });
        ListView listView = view.findViewById(R.id.listview_bookcontent);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                sharedViewModel.setCurrentBook(books.get(position));
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.main_frame_layout, new BookContentFragment());
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });
        return view;
    }
}
