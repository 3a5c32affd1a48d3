/*
 * Fetches genre, episode, TV show and movie lists from the remote API and publishes them to
 * observers through LiveData. Each fetch method builds a URL from the shared base plus a path.
 * Most of them pass it to one generic routine, which sends a low-priority GET with the
 * Authorization header and parses the returned JSON array one element at a time with a shared Gson
 * instance. Parsed lists are set on the matching MutableLiveData from the response callback.
 * Network errors are only logged, so observers keep whatever value they had before.
 */
package com.star.dima.ViewModels;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.star.dima.Model.EpisodeHomeModel;
import com.star.dima.Model.GenreModel;
import com.star.dima.Model.MovieModel;
import com.star.dima.Model.ServerModel;
import com.star.dima.baseUrl;
import com.star.dima.tolls.RepeatableFieldsServerModelDeserializer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class DataViewModel extends ViewModel {

    private final MutableLiveData<List<GenreModel>> genreList = new MutableLiveData<>();
    private final MutableLiveData<List<EpisodeHomeModel>> episodeslist = new MutableLiveData<>();
    /**
     * Holds the full parsed movie list, not a single item, and changes only when a response yields
     * at least one movie.
     */
    private final MutableLiveData<List<MovieModel>> randomItem = new MutableLiveData<>();
    private final MutableLiveData<List<MovieModel>> tvshowslist = new MutableLiveData<>();
    private final MutableLiveData<List<MovieModel>> moviesitem = new MutableLiveData<>();

    /**
     * The adapter is keyed to the exact type List<ServerModel>, so it is used wherever that type
     * appears inside a parsed model; every other type goes through Gson's default reflection.
     */
    private final Gson gson = new GsonBuilder()
        .registerTypeAdapter(
            new TypeToken<List<ServerModel>>() {}.getType(),
            new RepeatableFieldsServerModelDeserializer()
        )
        .create();

    /**
     * The getters hand out the read-only LiveData type, so only this class can publish values.
     */
    public LiveData<List<GenreModel>> getGenres() {
        return genreList;
    }

    public LiveData<List<EpisodeHomeModel>> getEpisodes() {
        return episodeslist;
    }

    public LiveData<List<MovieModel>> getTvShows() {
        return tvshowslist;
    }

    public LiveData<List<MovieModel>> getMovies() {
        return moviesitem;
    }

    public LiveData<List<MovieModel>> getRandomItem() {
        return randomItem;
    }

    public void fetchGenres() {
        fetchData(
            baseUrl.Base_API_URL + "genres",
            genreList,
            GenreModel.class
        );
    }

    public void fetchEpisodes() {
        fetchData(
            baseUrl.Base_API_URL + "episodes",
            episodeslist,
            EpisodeHomeModel.class
        );
    }

    /**
     * Calls the same movies endpoint as fetchMovies and publishes the whole parsed list; no item
     * is picked here.
     */
    public void fetchRandomItem() {
        AndroidNetworking.get(baseUrl.Base_API_URL + "movies")
            .setPriority(Priority.LOW)
            .addHeaders("Authorization", baseUrl.SO)
            .build()
            .getAsJSONArray(
                new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {
                        final List<MovieModel> fetchedMovies = parseResponse(
                            response,
                            MovieModel.class
                        );
                        // An empty array, or one whose first element fails to parse, leaves the
                        // previous value in place instead of clearing it.
                        if (!fetchedMovies.isEmpty()) {
                            randomItem.setValue(fetchedMovies);
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        Log.e(
                            "ContentValues",
                            "Error fetching random item: " +
                                error.getErrorDetail()
                        );
                    }
                }
            );
    }

    public void fetchTvShows() {
        fetchData(
            baseUrl.Base_API_URL + "tvshows",
            tvshowslist,
            MovieModel.class
        );
    }

    public void fetchMovies() {
        fetchData(
            baseUrl.Base_API_URL + "movies",
            moviesitem,
            MovieModel.class
        );
    }

    /**
     * Unlike fetchRandomItem, this always publishes the parsed list, even an empty one, so a
     * response that parses to nothing replaces the earlier value. The element class passed in
     * decides what Gson builds from each array entry.
     */
    private <T> void fetchData(
        String url,
        MutableLiveData<List<T>> liveData,
        Class<T> clazz
    ) {
        AndroidNetworking.get(url)
            .setPriority(Priority.LOW)
            .addHeaders("Authorization", baseUrl.SO)
            .build()
            .getAsJSONArray(
                new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {
                        final List<T> items = parseResponse(response, clazz);
                        liveData.setValue(items);
                    }

                    @Override
                    public void onError(ANError error) {
                        Log.e(
                            "ContentValues",
                            "Error fetching data: " + error.getErrorDetail()
                        );
                    }
                }
            );
    }

    /**
     * Parsing stops at the first element that fails. With five elements and a failure at index 2,
     * only indexes 0 and 1 come back, and the valid elements at 3 and 4 are dropped as well. A
     * non-object entry also ends the loop, because getJSONObject throws for it.
     */
    private <T> List<T> parseResponse(JSONArray response, Class<T> clazz) {
        final List<T> itemList = new ArrayList<>();
        try {
            for (int i = 0; i < response.length(); i++) {
                // Each element is turned back into a JSON string so that Gson, not org.json, maps
                // it onto the model class.
                final T item = gson.fromJson(
                    response.getJSONObject(i).toString(),
                    clazz
                );
                itemList.add(item);
            }
        } catch (Exception e) {
            // Items parsed before the failure are still returned
            Log.e("ContentValues", "Error parsing response: " + e.getMessage());
        }
        return itemList;
    }
}
