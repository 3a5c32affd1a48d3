/*
 * Builds the home screen from four data sets that DataViewModel fetches: slider items, recent
 * episodes, TV shows and movies. Each get method observes what the view model returns and sets a
 * fresh adapter on its ViewPager or RecyclerView on every emission. A search page can be swapped
 * in for the scrolling content; typed text goes to a network request whose results refill
 * movieList, the list behind the three-column grid in recentepisod_rv. Pull-to-refresh repeats the
 * fetches, and the notification badge count comes from shared preferences. initViews must run
 * before every other call, because it assigns dataViewModel.
 */
package com.star.dima.fragments;

import static android.content.ContentValues.TAG;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nvanbenschoten.motion.ParallaxImageView;
import com.star.dima.Adapter.EpisodeHomeAdapter;
import com.star.dima.Adapter.MovieAdapter;
import com.star.dima.Adapter.MovieHomeAdapter;
import com.star.dima.Adapter.SliderAdapter;
import com.star.dima.MainActivity;
import com.star.dima.Model.EpisodeHomeModel;
import com.star.dima.Model.MovieHomeModel;
import com.star.dima.Model.MovieModel;
import com.star.dima.Pages.NotificationActivity;
import com.star.dima.R;
import com.star.dima.ViewModels.DataViewModel;
import com.star.dima.baseUrl;
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class home extends Fragment {
    ImageView opendraw;
    LinearLayout rltslid;
    SwipeRefreshLayout swiptorefresh;
    RecyclerView tvshows_rv;
    RecyclerView movis_rv, recentepisod_rv;
    RecyclerView geners_rv;
    ImageView search_btn;
    private DotsIndicator dots_indicator;
    ProgressBar progressm, progressBarPagination;
    private ViewPager viewPager;
    private EditText searchBar;
    // The text watcher is attached only once per view, however often the search page is opened
    private boolean searchBarReady;

    ParallaxImageView image_thumbnail;
    RecyclerView lastepisodes_rv;
    ImageView search_closr;
    RelativeLayout searchpage;
    TextView notificationBadge;
    private MovieHomeAdapter movieAdapter;
    /**
     * Backing list of movieAdapter; the search code clears and refills it in place and then
     * notifies the adapter that was built on it.
     */
    private List<MovieHomeModel> movieList = new ArrayList<>();


    private DataViewModel dataViewModel;

    TextView title;


    @SuppressLint("ResourceType")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // Must run first: it assigns dataViewModel, which getdata and the four observers below
        // dereference.
        initViews(view);
        // The fetches start before the observers are registered; results reach the views only
        // through those observers, whenever the view model emits.
        getdata();
        getslider();
        getLastEpisodes();
        getTvShows();
        getMovies();

        return view;
    }

    private void getMovies() {

        // Observers tied to the view lifecycle are removed when the view is destroyed, so a
        // rebuilt view does not gain a second set writing into old widgets.
        dataViewModel.getMovies().observe(getViewLifecycleOwner(), new Observer<List<MovieModel>>() {
            @Override
            public void onChanged(List<MovieModel> movies) {
                // Each emission replaces the adapter rather than updating it; the third argument
                // is the same 1 that the TV show list passes.
                MovieAdapter adapter = new MovieAdapter(requireActivity(), movies, 1);
                movis_rv.setAdapter(adapter);
            }
        });
    }

    private void getTvShows() {
        dataViewModel.getTvShows().observe(getViewLifecycleOwner(), new Observer<List<MovieModel>>() {
            @Override
            public void onChanged(List<MovieModel> tvShows) {
                MovieAdapter adapter = new MovieAdapter(requireActivity(), tvShows, 1);
                tvshows_rv.setAdapter(adapter);
            }
        });
    }

    private void getslider() {
        // Each new list of items rebuilds the slider's pages.
        dataViewModel.getRandomItem().observe(getViewLifecycleOwner(), new Observer<List<MovieModel>>() {
            @Override
            public void onChanged(List<MovieModel> movies) {
                // Update the adapter data
                SliderAdapter sliderAdapter = new SliderAdapter(requireContext(), movies);
                viewPager.setAdapter(sliderAdapter);
                // Re-attached after the adapter is set, so the indicator is bound to the pager
                // holding the new adapter.
                dots_indicator.setViewPager(viewPager);

            }
        });
    }

    private void getLastEpisodes() {
        dataViewModel.getEpisodes().observe(getViewLifecycleOwner(), new Observer<List<EpisodeHomeModel>>() {
            @Override
            public void onChanged(List<EpisodeHomeModel> episodeModels) {
                EpisodeHomeAdapter adapter = new EpisodeHomeAdapter(requireActivity(), episodeModels);
                lastepisodes_rv.setAdapter(adapter);
            }
        });
    }


    /**
     * Shared by onCreateView and pull-to-refresh; it only starts the fetches, and results arrive
     * through the observers.
     */
    private void getdata() {
        dataViewModel.fetchRandomItem();
        dataViewModel.fetchEpisodes();
        dataViewModel.fetchTvShows();
        dataViewModel.fetchMovies();

    }

    @SuppressLint({"SetTextI18n"})
    private void initViews(View view) {
        // A provider scoped to this fragment returns the same view model while the fragment lives,
        // so it outlasts a rebuilt view.
        dataViewModel = new ViewModelProvider(this).get(DataViewModel.class);
        notificationBadge = view.findViewById(R.id.notification_badge);
        viewPager = view.findViewById(R.id.viewpager);
        recentepisod_rv = view.findViewById(R.id.recentepisod_rv);
        progressBarPagination = view.findViewById(R.id.progressBarPagination);
        search_btn = view.findViewById(R.id.search_btn);
        progressm = view.findViewById(R.id.progressm);
        search_closr = view.findViewById(R.id.search_closr);
        searchpage = view.findViewById(R.id.searchpage);
        swiptorefresh = view.findViewById(R.id.swiptorefresh);
        rltslid = view.findViewById(R.id.rltslid);
        dots_indicator = view.findViewById(R.id.dots_indicator);
        image_thumbnail = view.findViewById(R.id.image_thumbnail);
        lastepisodes_rv = view.findViewById(R.id.lastepisodes_rv);
        tvshows_rv = view.findViewById(R.id.tvshows_rv);
        movis_rv = view.findViewById(R.id.movis_rv);
        title = view.findViewById(R.id.title);
        opendraw = view.findViewById(R.id.opendraw);
        searchBar = view.findViewById(R.id.search_bar);
        searchBarReady = false; // a new view's search field has no watcher yet

        // Initialize RecyclerView and Adapter
        movieAdapter = new MovieHomeAdapter(getActivity(), movieList,0);
        // Search results show three per row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        recentepisod_rv.setLayoutManager(gridLayoutManager);
        recentepisod_rv.setAdapter(movieAdapter);

        // Opening search hides the refreshable content and the search button and shows the page
        // and its close button.
        search_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                search_closr.setVisibility(View.VISIBLE);
                search_btn.setVisibility(View.GONE);
                searchpage.setVisibility(View.VISIBLE);
                swiptorefresh.setVisibility(View.GONE);

                // Runs on every opening; the guard in setupSearchBar keeps the watcher count at
                // one.
                setupSearchBar();

            }
        });
        // Closing restores the main content but keeps the typed text and the current results.
        search_closr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                search_closr.setVisibility(View.GONE);
                search_btn.setVisibility(View.VISIBLE);
                searchpage.setVisibility(View.GONE);

                swiptorefresh.setVisibility(View.VISIBLE);
            }
        });
        // The cast requires this fragment to be hosted by MainActivity.
        opendraw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).openDrawer();
            }
        });
        view.findViewById(R.id.notifacations).setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), NotificationActivity.class));
        });
        // The badge is read once per view; later counts must go through updateNotificationBadge.
        initializeBadge();


        // The spinner is hidden after a fixed 2000 ms, whether or not the four fetches have
        // finished.
        swiptorefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getdata();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swiptorefresh.setRefreshing(false);
                    }
                }, 2000);
            }
        });

    }

    /**
     * Adds one watcher that reacts only after each edit; the two other callbacks are empty.
     */
    private void setupSearchBar() {
        if (searchBarReady) {
            return;
        }
        searchBarReady = true;
        searchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit with text sends its own request: typing "abc" asks for "a", "ab" and
                // "abc", and the check in onResponse discards the first two answers.
                if (s.length() > 0) {
                    searchMovies(s.toString());

            } else {
                    // Empty text clears the results locally and sends no request.
                    resetSearch();
            }
        }
    });
}

    private void searchMovies(String query) {
        // Shown before the request; only a matching response or an error hides it again.
        showMainProgress();

        // The query is percent-encoded, so "the office" becomes "the%20office", and sent to the
        // tvshows endpoint.
        String url = baseUrl.Base_API_URL+"tvshows?search="+Uri.encode(query);
        // A low-priority GET with an Authorization header that expects a JSON array in reply.
        AndroidNetworking.get(url)
                .setPriority(Priority.LOW)
                .addHeaders("Authorization",baseUrl.SO)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.d(TAG, "onResponse: "+response);
                        // An answer for an older text is dropped; the current text has its own.
                        if (!query.equals(searchBar.getText().toString())) {
                            return;
                        }
                        // A dropped stale answer leaves the progress bar shown until the answer
                        // for the current text comes in.
                        parseSearchResponse(response);
                        hideProgress();
                    }

                    @Override
                    public void onError(ANError error) {
                        // An error keeps whatever results are already listed.
                        Log.e("Movies", "Error: " + error.getErrorDetail());
                        hideProgress();
                    }
                });
    }

    /**
     * A null response returns early; an empty one clears the previous results, as nothing matches.
     */
    private void parseSearchResponse(JSONArray moviesArray) {
        if (moviesArray == null) {
            return;
        }
        Gson gson = new Gson();
        // TypeToken keeps the generic element type, which a plain List.class would lose to
        // erasure, so Gson builds MovieHomeModel objects.
        Type movieListType = new TypeToken<List<MovieHomeModel>>() {}.getType();
        List<MovieHomeModel> fetchedMovies = gson.fromJson(moviesArray.toString(), movieListType);
        Log.e("Moveees",new Gson().toJson(fetchedMovies));

        // Cleared before filling, so the old results are replaced in place and the adapter keeps
        // the same list.
        movieList.clear();
        if (fetchedMovies != null && !fetchedMovies.isEmpty()) {
            movieList.addAll(fetchedMovies);
        }

        movieAdapter.notifyDataSetChanged();
    }
    /**
     * The main spinner is shown and the pagination bar hidden, so at most one of them is visible.
     */
    private void showMainProgress() {
        progressm.setVisibility(View.VISIBLE);
        progressBarPagination.setVisibility(View.GONE);
    }

    /**
     * Clears the list shared with the adapter and redraws the grid empty.
     */
    private void resetSearch() {

        movieList.clear();
        movieAdapter.notifyDataSetChanged();
    }

    private void hideProgress() {
        progressm.setVisibility(View.GONE);
        progressBarPagination.setVisibility(View.GONE);
    }
    /**
     * Reads notification_count from the private AppPrefs file; a missing key gives 0, which hides
     * the badge.
     */
    private void initializeBadge() {
        SharedPreferences sharedPref = requireActivity().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        int notificationCount = sharedPref.getInt("notification_count", 0);
        updateNotificationBadge(notificationCount);
    }
    /**
     * Public so code outside the fragment can change the count; 3 shows "3", while 0 or any
     * negative value hides the badge.
     */
    public void updateNotificationBadge(int count) {
        if (count > 0) {
            notificationBadge.setText(String.valueOf(count));
            notificationBadge.setVisibility(View.VISIBLE);
        } else {
            notificationBadge.setVisibility(View.GONE);
        }
    }
}
