/*
 * Shows a three-column grid of TV shows loaded page by page from the tvshows endpoint, with a
 * search field whose hits replace the grid contents. onCreateView wires the views, the grid with
 * its scroll listener and the search watcher, and then calls resetSearch to load page 1. movieList
 * is the single list the adapter displays: browse pages append to it, search replies replace it,
 * and an emptied field clears it and restarts paging. The scroll listener, loadMoreItems and the
 * fetch callbacks share isLoading, isLastPage and currentPage, so only one scroll-driven page
 * request is pending at a time and paging halts at the first empty page.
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

public class Tvs extends Fragment {

    private RecyclerView recentepisod_rv;
    private MovieAdapter movieAdapter;
    private ProgressBar progressm;
    private ProgressBar progressBarPagination;
    /**
     * Only loadMoreItems sets it and both fetch callbacks clear it, so repeated scroll events send
     * one page request. The page-1 fetch leaves it false.
     */
    private boolean isLoading = false;
    /**
     * True once a page arrives empty or parses to null. It blocks further scroll paging until
     * resetSearch resets it.
     */
    private boolean isLastPage = false;
    /**
     * The last page number requested; it is incremented before each scroll fetch, so scrolling
     * starts at page 2.
     */
    private int currentPage = 1;
    /**
     * Every load, search and reset changes this list in place before notifying the adapter that
     * was built over it, so it must not be replaced.
     */
    private List<MovieModel> movieList = new ArrayList<>();
    private ImageView opendraw, opensearch,closesearch;
    private CardView cardvv;

    private EditText searchBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tvs, container, false);
        // initViews must run first because the following setup calls use the views it assigns, and
        // resetSearch needs the adapter created by setupRecyclerView.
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

        // These buttons only toggle the search card's visibility; hiding the card keeps the
        // entered text and the results it produced.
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

        // The host is cast to MainActivity; in any other activity the click throws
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

                // Example: 9 cells visible from position 21 with 30 items loaded gives 9 + 21 = 30
                // >= 30, so the next page loads. An empty grid gives position -1 and never
                // triggers.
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
        // The same checks as the listener, so a request already pending or a finished list blocks
        // this call too. isLoading is raised before fetching so scroll events meanwhile are
        // ignored.
        if (!isLoading && !isLastPage) {
            isLoading = true;
            showPaginationProgress();
            // Example: once page 1 has loaded, successive calls request pages 2, 3 and so on.
            currentPage++;
            fetchMovies(currentPage);
        }
    }

    private void fetchMovies(int page) {
        // Page 1 shows the large spinner and later pages the small bottom one. Success or error
        // hides both and clears isLoading so scrolling can request again.
        if (page == 1) {
            showMainProgress();
        } else {
            showPaginationProgress();
        }

        AndroidNetworking.get(baseUrl.Base_API_URL + "tvshows?page=" + page)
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
                        // Page 1 now lands in an empty list; later pages go after the items
                        // already shown.
                        parseMoviesResponse(response);
                        hideProgress();
                        isLoading = false;
                    }

                    @Override
                    public void onError(ANError error) {
                        // An error leaves the grid as it was.
                        Log.e("Movies", "Error: " + error.getErrorDetail());
                        hideProgress();
                        isLoading = false;
                    }
                });
    }

    private void searchMovies(String query) {
        // Runs on each edit that leaves text, so searches may overlap. Uri.encode turns "a b&c"
        // into a%20b%26c, keeping it in one parameter. currentPage and isLastPage are untouched.
        showMainProgress();

        AndroidNetworking.get(baseUrl.Base_API_URL + "tvshows?search=" + Uri.encode(query))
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
     * The array is read through its string form; the anonymous TypeToken keeps the generic element
     * type for Gson. Example: two pages of 20 items give 40 items, and an empty third page sets
     * isLastPage, which ends scroll paging.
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
     * Search replies replace the whole list, and an empty reply just empties the grid. isLastPage
     * is not changed, because the scroll listener skips paging while the field holds text.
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
     * Clearing before the fetch keeps page 1 from being appended to leftover search results, or
     * to the list an earlier view of this fragment showed.
     */
    private void resetSearch() {
        movieList.clear();
        movieAdapter.notifyDataSetChanged();
        // Resetting the page counter and end flag lets paging resume from page 2, even if an
        // earlier browse had hit its end.
        currentPage = 1;
        isLastPage = false;
        fetchMovies(currentPage);
    }

    private void showMainProgress() {
        // At most one spinner is visible; each show method hides the other.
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
