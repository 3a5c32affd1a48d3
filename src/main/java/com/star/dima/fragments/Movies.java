/*
 * Shows a three-column grid of movies loaded page by page from the API, with a search field that
 * swaps the grid contents for search hits. onCreateView wires the views, sets up the grid and its
 * scroll listener, attaches the search watcher, and then calls resetSearch to load page 1.
 * movieList is the one list the adapter shows: browse pages are appended to it, search results
 * replace it, and clearing the field empties it and starts again from page 1. isLoading,
 * isLastPage and currentPage are shared by the scroll listener, loadMoreItems and the fetch
 * callbacks. Together they keep one scroll-driven page request in flight and stop paging at the
 * first empty page.
 */
package com.star.dima.fragments;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.star.dima.Adapter.MovieAdapter;
import com.star.dima.MainActivity;
import com.star.dima.Model.MovieModel;
import com.star.dima.R;
import com.star.dima.baseUrl;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class Movies extends Fragment {

    private RecyclerView recentepisod_rv;
    private MovieAdapter movieAdapter;
    private ProgressBar progressm;
    private ProgressBar progressBarPagination;
    /**
     * Set only by loadMoreItems and cleared by either fetch callback. Because the scroll listener
     * checks it, a fast fling sends one page request rather than several. The page-1 fetch from
     * resetSearch leaves it false.
     */
    private boolean isLoading = false;
    /**
     * Set once a page comes back empty or Gson yields null. Scroll paging then stops until
     * resetSearch clears it.
     */
    private boolean isLastPage = false;
    /**
     * The number of the last page requested. loadMoreItems increments it before fetching, so page
     * 2 is the first page a scroll asks for.
     */
    private int currentPage = 1;
    /**
     * The adapter is built over this list, and every load, search and reset changes it in place
     * and then notifies the adapter, so it must stay the same object.
     */
    private List<MovieModel> movieList = new ArrayList<>();
    private ImageView opendraw, opensearch,closesearch;
    private CardView cardvv;

    private EditText searchBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_movies, container, false);
        // Order matters: initViews assigns the views the next two calls use, and the adapter must
        // exist before resetSearch calls notifyDataSetChanged.
        initViews(view);
        setupRecyclerView();
        setupSearchBar();
        resetSearch();
        return view;
    }

    private void initViews(View view) {
        progressBarPagination = view.findViewById(R.id.progressBarPagination);
        cardvv            = view.findViewById(R.id.cardvv);
        opensearch        = view.findViewById(R.id.opensearch);
        closesearch       = view.findViewById(R.id.closesearch);
        recentepisod_rv   = view.findViewById(R.id.recentepisod_rv);
        progressm         = view.findViewById(R.id.progressm);
        searchBar         = view.findViewById(R.id.search_bar);
        opendraw          = view.findViewById(R.id.opendraw);

        // These two buttons only show or hide the search card and swap themselves. Closing it
        // leaves the typed text, and so the current search results, in place.
        opensearch.setOnClickListener(v -> {
            cardvv.setVisibility(VISIBLE);
            opensearch.setVisibility(GONE);
            closesearch.setVisibility(VISIBLE);
        });

        closesearch.setOnClickListener(v -> {
            cardvv.setVisibility(GONE);
            opensearch.setVisibility(VISIBLE);
            closesearch.setVisibility(GONE);
        });

        // getActivity() is cast to MainActivity, so the drawer button works only while this
        // fragment is hosted by that activity; any other host makes the click throw
        // ClassCastException.
        opendraw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).openDrawer();
            }
        });
    }

    private void setupRecyclerView() {
        movieAdapter = new MovieAdapter(getActivity(), movieList,0);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        recentepisod_rv.setLayoutManager(gridLayoutManager);
        recentepisod_rv.setAdapter(movieAdapter);

        // Load the next page once the end of the list becomes visible
        recentepisod_rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Example: with 12 cells on screen starting at position 18 of 30 loaded items, 12
                // + 18 = 30 >= 30, so the next page is requested. An empty grid reports position
                // -1 and is skipped.
                int visibleItemCount = gridLayoutManager.getChildCount();
                int totalItemCount = gridLayoutManager.getItemCount();
                int firstVisibleItemPosition = gridLayoutManager.findFirstVisibleItemPosition();

                // Search hits are not paged: the next browse page would be appended to them.
                if (!isLoading && !isLastPage && searchBar.getText().length() == 0) {
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                            && firstVisibleItemPosition >= 0) {
                        loadMoreItems();
                    }
                }
            }
        });
    }

    private void setupSearchBar() {
        searchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    searchMovies(s.toString());
                } else {
                    resetSearch();
                }
            }
        });
    }

    private void loadMoreItems() {
        // Repeats the listener's check so that any call respects a request in flight and the end
        // of the list. isLoading is set before the request so scroll events arriving meanwhile are
        // ignored.
        if (!isLoading && !isLastPage) {
            isLoading = true;
            showPaginationProgress();
            // Example: after resetSearch has loaded page 1, the first call here requests page 2,
            // the next page 3.
            currentPage++;
            fetchMovies(currentPage);
        }
    }

    private void fetchMovies(int page) {
        // Page 1 uses the full-screen spinner and later pages the small bottom one. Both callbacks
        // hide them and clear isLoading, so scrolling can ask again.
        if (page == 1) {
            showMainProgress();
        } else {
            showPaginationProgress();
        }

        AndroidNetworking.get(baseUrl.Base_API_URL + "movies?page=" + page)
                .setPriority(Priority.LOW)
                .addHeaders("Authorization", baseUrl.SO)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // Page 1 replaces the list: when it is asked for twice (the search field
                        // cleared again, or a view made again and its empty field restored), its
                        // items are not added twice.
                        if (page == 1) {
                            movieList.clear();
                        }
                        // After the clear, page 1 fills an empty list; later pages are appended
                        // behind what is already shown.
                        parseMoviesResponse(response);
                        hideProgress();
                        isLoading = false;
                    }

                    @Override
                    public void onError(ANError error) {
                        // On failure the grid keeps whatever it already showed.
                        Log.e("Movies", "Error: " + error.getErrorDetail());
                        hideProgress();
                        isLoading = false;
                    }
                });
    }

    private void searchMovies(String query) {
        // Runs on every edit that leaves text in the field, so several searches can be in flight
        // at once. Uri.encode keeps the text inside one parameter: "a b&c" is sent as
        // search=a%20b%26c. Paging state is not touched.
        showMainProgress();

        AndroidNetworking.get(baseUrl.Base_API_URL + "movies?search=" + Uri.encode(query))
                .setPriority(Priority.LOW)
               .addHeaders("Authorization", baseUrl.SO)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // An answer for an older text is dropped: the current text (or, once
                        // cleared, the browse list) has its own request.
                        if (!query.equals(searchBar.getText().toString())) {
                            return;
                        }
                        parseSearchResponse(response);
                        hideProgress();
                    }

                    @Override
                    public void onError(ANError error) {
                        Log.e("Movies", "Error: " + error.getErrorDetail());
                        hideProgress();
                    }
                });
    }

    /**
     * Gson reads the array through its string form, and the anonymous TypeToken subclass keeps the
     * List<MovieModel> element type that erasure would otherwise drop. Example: pages 1 and 2 of
     * 20 items each give 40 items, and an empty page 3 sets isLastPage, so scrolling stops
     * requesting.
     */
    private void parseMoviesResponse(JSONArray moviesArray) {
        Gson gson = new Gson();
        Type movieListType = new TypeToken<List<MovieModel>>() {}.getType();
        List<MovieModel> fetchedMovies = gson.fromJson(moviesArray.toString(), movieListType);

        if (fetchedMovies != null && !fetchedMovies.isEmpty()) {
            movieList.addAll(fetchedMovies);
            movieAdapter.notifyDataSetChanged();
        } else {
            isLastPage = true;
        }
    }

    /**
     * Unlike a browse page, search results replace the whole list, and an empty result simply
     * empties the grid. isLastPage is left as it was, since the scroll listener already skips
     * paging while the field has text.
     */
    private void parseSearchResponse(JSONArray moviesArray) {
        Gson gson = new Gson();
        Type movieListType = new TypeToken<List<MovieModel>>() {}.getType();
        List<MovieModel> fetchedMovies = gson.fromJson(moviesArray.toString(), movieListType);

        movieList.clear();
        if (fetchedMovies != null) {
            movieList.addAll(fetchedMovies);
        }
        movieAdapter.notifyDataSetChanged();
    }

    /**
     * The list is cleared before page 1 is fetched, so page 1 is not appended after leftover
     * search results, or after the list an earlier view of this fragment showed.
     */
    private void resetSearch() {
        movieList.clear();
        movieAdapter.notifyDataSetChanged();
        // Paging restarts, so a browse list that had reached its end during an earlier load can
        // page again from page 2.
        currentPage = 1;
        isLastPage = false;
        fetchMovies(currentPage);
    }

    private void showMainProgress() {
        // Only one spinner is visible at a time; each show method hides the other.
        progressm.setVisibility(VISIBLE);
        progressBarPagination.setVisibility(GONE);
    }

    private void showPaginationProgress() {
        progressBarPagination.setVisibility(VISIBLE);
        progressm.setVisibility(GONE);
    }

    private void hideProgress() {
        progressm.setVisibility(GONE);
        progressBarPagination.setVisibility(GONE);
    }
}
