/*
 * Live movie search: each change to the text field sends a search request and shows the matches in
 * a vertical list, with a count of hits in a label. The list is created in the constructor and
 * handed to the adapter, and the fetch callbacks clear, refill and notify it. Clearing the field
 * empties the list and the count at once without a request. Replies and errors for text no longer
 * in the field are ignored, so only the request for the current text changes what is shown.
 */
package com.star.dima.fragments;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.star.dima.Adapter.SearchAdapter;
import com.star.dima.Model.MovieModel;
import com.star.dima.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class Search extends Fragment {

    private EditText searchBar;
    private TextView resultcount;
    private RecyclerView recyclerView;
    private SearchAdapter movieAdapter;
    /**
     * Created in the constructor rather than in onCreateView, so it lasts across recreated views;
     * each new adapter is built over this same list.
     */
    private List<MovieModel> movieList;
    /**
     * Requests are sent to this base followed by "movies" and the search parameter. Unlike the
     * grid screens, this one adds no Authorization header.
     */
    private static final String Base_API_URL = "https://test.moviehub.example/wp-json/wp/v2/";
    private static final String SEARCH_API_URL = "?search=";
    private static final String TAG = "SearchFragment";

    public Search() {
        movieList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);

        searchBar = view.findViewById(R.id.search_bar);
        resultcount = view.findViewById(R.id.resultcount);
        recyclerView = view.findViewById(R.id.recycler_view_movies);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        movieAdapter = new SearchAdapter(requireContext(), movieList);
        recyclerView.setAdapter(movieAdapter);

        searchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The request is sent from onTextChanged once per edit: typing a four-letter word
                // letter by letter makes four requests, and the callbacks keep only the reply for
                // the text still in the field.
                if (s.length() > 0) {
                    fetchMovies(s.toString());
                } else {
                    movieList.clear();
                    movieAdapter.notifyDataSetChanged();
                    resultcount.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        return view;
    }

    private void fetchMovies(String query) {
        Log.d(TAG, "Searching movies for query: " + query);

        // Uri.encode keeps spaces and symbols in the query inside the search parameter.
        AndroidNetworking.get(Base_API_URL + "movies" + SEARCH_API_URL + Uri.encode(query))
                .setPriority(Priority.LOW)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // An answer for an older text is dropped; the current text has its own.
                        if (query.equals(searchBar.getText().toString())) {
                            parseMoviesResponse(response);
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        Log.e(TAG, "Error: " + error.getErrorDetail());
                        // The previous text's results do not stay as if they matched this one
                        if (query.equals(searchBar.getText().toString())) {
                            movieList.clear();
                            movieAdapter.notifyDataSetChanged();
                            resultcount.setText("");
                        }
                    }
                });
    }

    /**
     * Gson reads the array through its string form using a TypeToken for the generic list type.
     * The count label is set before the list is replaced: for example, 3 hits put "(3)" before the
     * label text.
     */
    private void parseMoviesResponse(JSONArray moviesArray) {
        Gson gson = new Gson();
        Type movieListType = new TypeToken<List<MovieModel>>() {
        }.getType();
        List<MovieModel> fetchedMovies = gson.fromJson(moviesArray.toString(), movieListType);

        @SuppressLint("DefaultLocale") String resultText = String.format("(%d)  الأفلام ", fetchedMovies.size());
        resultcount.setText(resultText);

        movieList.clear();
        movieList.addAll(fetchedMovies);
        movieAdapter.notifyDataSetChanged();
    }
}
