/*
 * Shows the signed-in user's favourite movies and TV shows in a three-column grid. It reads the
 * user's "likes" documents from Firestore, then for each one requests movie or TV show details
 * from the API according to itemType. Each response is parsed with Gson into a MovieModel and
 * appended to favouriteMovies, which the adapter displays. The requests run independently, so the
 * grid order follows the order in which responses arrive.
 */
package com.star.dima.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.star.dima.Adapter.MovieAdapter;
import com.star.dima.MainActivity;
import com.star.dima.Model.MovieModel;
import com.star.dima.Model.ServerModel;
import com.star.dima.R;
import com.star.dima.baseUrl;
import com.star.dima.tolls.RepeatableFieldsServerModelDeserializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FavouritesFragment  extends Fragment{

    private FirebaseFirestore db;
    private FirebaseAuth auth;
    private RecyclerView favouritesRecyclerView;
    private MovieAdapter movieAdapter;
    /**
     * Created with the fragment, not the view, so it outlives view rebuilds; the adapter is given
     * this same list, and appends show after notify.
     */
    private List<MovieModel> favouriteMovies = new ArrayList<>();
    ImageView opendraw;
    ProgressBar progressm;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favourits, container, false);

        // RecyclerView setup
        favouritesRecyclerView = view.findViewById(R.id.recentepisod_rv);
        progressm=view.findViewById(R.id.progressm);
        opendraw=view.findViewById(R.id.opendraw);

        // Set up adapter
        movieAdapter = new MovieAdapter(getActivity(), favouriteMovies,0);
        // Three columns per row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        favouritesRecyclerView.setLayoutManager(gridLayoutManager);
        favouritesRecyclerView.setAdapter(movieAdapter);

        opendraw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).openDrawer();
            }
        });

        // Firebase Firestore and Authentication
        db = FirebaseFirestore.getInstance();
        auth = FirebaseAuth.getInstance();

        // Fetch favourite movies from Firestore. The list outlives the view, so it is emptied
        // first, or a rebuilt view would show every item again.
        favouriteMovies.clear();
        fetchFavouritesFromFirestore();

        return view;
    }
    private void fetchFavouritesFromFirestore() {
        // Get current user
        FirebaseUser user = auth.getCurrentUser();

        // Without a signed-in user nothing is queried and the list stays empty.
        if (user == null) {
            Toast.makeText(getContext(), "You must log in first", Toast.LENGTH_SHORT).show();
            return;
        }

        String userId = user.getUid();

        // Query Firestore to fetch favourites (movies or TV shows)
        db.collection("likes")
                .whereEqualTo("userId", userId)
                .get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        for (QueryDocumentSnapshot document : task.getResult()) {
                            String movieId = document.getString("itemId");
                            String movieType=document.getString("itemType");
                            Log.d("TAG", "movieId: "+movieType);

                            // Compares from the literal, so a missing itemType is not an error:
                            // null or any value other than "movie" (in any case) goes to the TV
                            // show request.
                            if ("movie".equalsIgnoreCase(movieType)) {
                                fetchMovieDetails(movieId);  // Fetch movie details from the API
                            } else {
                                fetchTvDetails(movieId);  // Fetch TV show details from the API
                            }
                        }
                        // Hidden once the query returns, while the detail requests may still be
                        // pending.
                        progressm.setVisibility(View.GONE);
                    } else {
                        Log.e("Firestore", "Error fetching favourites: ", task.getException());
                        progressm.setVisibility(View.GONE);
                        Toast.makeText(progressm.getContext(), "Could not load the list", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void fetchTvDetails(String tvId) {
        // The URL is the API base plus "tvshows/" plus the id, and the request carries the
        // Authorization header from baseUrl.SO.
        String url = baseUrl.Base_API_URL  + "tvshows/" + tvId;
        AndroidNetworking.get(url)
                .setPriority(Priority.MEDIUM)
                .addHeaders("Authorization", baseUrl.SO)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Registers the custom deserializer for List<ServerModel> fields so that
                        // Gson parses them through it; a new Gson is built for each response.
                        Type listType = new TypeToken<List<ServerModel>>() {}.getType();
                        Gson gson = new GsonBuilder()
                                .registerTypeAdapter(listType, new RepeatableFieldsServerModelDeserializer())
                                .create();

                        MovieModel movie = gson.fromJson(response.toString(), MovieModel.class);

                        // Add the show to the favourites list and notify adapter
                        favouriteMovies.add(movie);
                        // Redraws the whole grid on each append, once per arriving item.
                        movieAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(ANError anError) {
                        // Failures are only logged, so that favourite is missing from the grid
                        // with no message to the user.
                        Log.e("Error", "Error fetching movie: " + anError.getErrorDetail());
                    }
                });
    }

    /**
     * Same flow as fetchTvDetails, but with the "movies/" path.
     */
    private void fetchMovieDetails(String movieId) {
        String url = baseUrl.Base_API_URL  + "movies/" + movieId;
        AndroidNetworking.get(url)
                .setPriority(Priority.MEDIUM)
                .addHeaders("Authorization", baseUrl.SO)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Type listType = new TypeToken<List<ServerModel>>() {}.getType();
                        Gson gson = new GsonBuilder()
                                .registerTypeAdapter(listType, new RepeatableFieldsServerModelDeserializer())
                                .create();

                        MovieModel movie = gson.fromJson(response.toString(), MovieModel.class);

                        // Add movie to the favourites list and notify adapter
                        favouriteMovies.add(movie);
                        movieAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(ANError anError) {
                        Log.e("Error", "Error fetching movie: " + anError.getErrorDetail());
                    }
                });
    }
}
