/*
 * Lists the signed-in user's watch-later entries in a three-column grid. onCreateView builds the
 * adapter over allEpisodes, binds the views, empties the list and starts a single Firestore query.
 * Its completion listener turns each document into an EpisodeExtractedModel, appends it and then
 * refreshes the adapter once. Without a signed-in user only a toast is shown and the grid stays
 * empty. The data is loaded once for each view that is created, and no live listener follows later
 * changes.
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

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.star.dima.Adapter.EpisodeExtractAdapter;
import com.star.dima.MainActivity;
import com.star.dima.Model.EpisodeExtractedModel;
import com.star.dima.R;

import java.util.ArrayList;
import java.util.List;

public class watchlater extends Fragment {
    private RecyclerView favouritesRecyclerView;
    /**
     * Shared with episodeAdapter, which is built on it; the fragment fills it in place and then
     * notifies the adapter.
     */
    private List<EpisodeExtractedModel> allEpisodes = new ArrayList<>();
    private EpisodeExtractAdapter episodeAdapter;
    private FirebaseAuth auth;
    private FirebaseFirestore db;
    ImageView opendraw;

    ProgressBar progressm;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_watchlater, container, false);
        episodeAdapter = new EpisodeExtractAdapter(requireContext(), allEpisodes);
        // Set before the adapter is attached, so the first layout already uses mode 1.
        episodeAdapter.settypeitem(1);
        // Initialize UI elements
        favouritesRecyclerView = view.findViewById(R.id.recentepisod_rv);
        progressm = view.findViewById(R.id.progressm);
        opendraw = view.findViewById(R.id.opendraw);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        favouritesRecyclerView.setLayoutManager(gridLayoutManager);
        favouritesRecyclerView.setAdapter(episodeAdapter);
        // The cast requires this fragment to be hosted by MainActivity.
        opendraw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).openDrawer();
            }
        });
        // Firebase setup
        db = FirebaseFirestore.getInstance();
        auth = FirebaseAuth.getInstance();

        // Fetch user's watch-later episodes from Firestore. The list outlives the view, so it is
        // emptied first, or a rebuilt view would show every entry again.
        allEpisodes.clear();
        // Runs after the list is emptied; the query completes later, after this method has
        // returned the view.
        fetchFavouritesFromFirestore();

        return view;
    }


    /**
     * Reads the current user, queries entries whose userId field matches that user, and fills
     * allEpisodes when the query completes.
     */
    private void fetchFavouritesFromFirestore() {

        FirebaseUser currentUser = auth.getCurrentUser();

        // A null user stops before any query; progressm is left as it is.
        if (currentUser == null) {
            Toast.makeText(getContext(), "You must log in first", Toast.LENGTH_SHORT).show();
            return;
        }

        // The uid is the value that each entry's userId field must match.
        String userId = currentUser.getUid();

        // Fetch user's watch-later entries from Firestore
        db.collection("watchlater")
                .whereEqualTo("userId", userId)
                .get()
                .addOnCompleteListener(task -> {
                    // A failed query hides the progress bar and says so; the list stays empty.
                    if (task.isSuccessful()) {
                        // Entries are appended to the list onCreateView emptied.
                        for (QueryDocumentSnapshot document : task.getResult()) {
                            // Each field is read by name; the four values fill the new model, and
                            // an empty string takes its fourth place.
                            String title = document.getString("title");
                            String link = document.getString("link");
                            String imageUrl = document.getString("imageUrl");
                            String episodeNumber = document.getString("episodeNumber");
                            // Create a new episode object
                            EpisodeExtractedModel extract = new EpisodeExtractedModel(
                                    episodeNumber, title, link,"",imageUrl);
                            Log.d("TAG", "fetchFavouritesFromFirestore: "+extract.getLink());
                            // Entries keep the order in which the query returns them.
                            allEpisodes.add(extract);
                        }

                        // Hide progress bar and notify adapter
                        progressm.setVisibility(View.GONE);
                        // One notification after the loop redraws every appended entry at once.
                        episodeAdapter.notifyDataSetChanged();
                    } else {
                        // The exception is logged for diagnosis, and the toast uses the progress
                        // bar's context.
                        Log.e("Firestore", "Error fetching favourites: ", task.getException());
                        progressm.setVisibility(View.GONE);
                        Toast.makeText(progressm.getContext(), "Could not load the list", Toast.LENGTH_SHORT).show();
                    }
                });
    }

}
