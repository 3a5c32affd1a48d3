/*
 * Shows one episode from the shared baseUrl.episodes list and lets the user step forward and back
 * through that list, with a list of servers and a watch-later heart for the episode on screen.
 * onCreate reads the start position from the intent and hands the episode there to SetEpeLinks.
 * SetEpeLinks fixes the arrows and title, builds a new ServerAdapter over the shared
 * baseUrl.serverModelList, and reads the heart state from Firestore. It then loads the episode
 * page, takes the JSON link from it and fetches that JSON. The "repeatable_fields" array in it
 * becomes the ServerModel list. Current_List_Position is the shared state: each network callback
 * checks it to drop responses for an episode the user has already left.
 */
package com.star.dima.Pages;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.StringRequestListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.star.dima.Adapter.ServerAdapter;
import com.star.dima.Auth.login;
import com.star.dima.Model.EpisodeExtractedModel;
import com.star.dima.Model.ServerModel;
import com.star.dima.R;
import com.star.dima.baseUrl;
import com.star.dima.downloadmm.DownloadButtonHandler;

import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public class nextbeforepe extends AppCompatActivity {
    TextView namechrabar;
    ProgressBar serverProgressBar;
    ImageView laterlike, comentgo;
    private ServerAdapter serverAdapter;
    RecyclerView serveritem;
    private DownloadButtonHandler downloadHandler;
    String epeLink;
    int Current_List_Position = 0;
    String Typeomovie;
    ImageView next, backarr, backch;
    EpisodeExtractedModel episode;
    private ActivityResultLauncher<String[]> permissionLauncher;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nextbeforepe);
        // The launcher is registered before the download handler is built because
        // DownloadButtonHandler receives permissionLauncher in its constructor, so the reverse
        // order would hand it null; registerForActivityResult must also run before the activity is
        // started, which onCreate satisfies.
        setupPermissionLauncher();
        setupDownloadHandler();

        episode= (EpisodeExtractedModel) getIntent().getSerializableExtra("episode");
        Typeomovie=getIntent().getStringExtra("moviegoer");
        epeLink=getIntent().getStringExtra("id");
        // The position arrives as a string extra and is parsed here; a missing or non-numeric
        // value makes Integer.parseInt throw a NumberFormatException, which ends onCreate.
        Current_List_Position=Integer.parseInt(getIntent().getStringExtra("Current_List_Position"));
        Log.d("TAG", "onCreate: "+Current_List_Position);
        namechrabar=findViewById(R.id.namechrabar);
        comentgo=findViewById(R.id.comentgo);
        laterlike=findViewById(R.id.laterlike);
        serverProgressBar=findViewById(R.id.serverprog);
        serveritem=findViewById(R.id.serveritem);
        next=findViewById(R.id.next);
        backarr=findViewById(R.id.backarr);
        backch=findViewById(R.id.backch);

        backch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The first episode shown is the one at the received position; SetEpeLinks also sets the
        // arrows, so an out-of-range position fails here in List.get.
        SetEpeLinks(baseUrl.episodes.get(Current_List_Position));

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Next is hidden by SetEpeLinks on the last index, which keeps the increment in
                // range: with 5 episodes, position 3 becomes 4, and SetEpeLinks then hides next
                // because 4 == 5 - 1.
                Current_List_Position=Current_List_Position+1;
                SetEpeLinks(baseUrl.episodes.get(Current_List_Position));

            }
        });
        backarr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors next: backarr is hidden at index 0, so a visible back arrow always has a
                // valid position below it.
                Current_List_Position=Current_List_Position-1;
                SetEpeLinks(baseUrl.episodes.get(Current_List_Position));

            }
        });


    }
    private void setupPermissionLauncher() {
        // The callback gets one granted flag per requested permission; they are ANDed together, so
        // a single denial makes the result false, and an empty map leaves it true.
        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                permissions -> {
                    boolean allGranted = true;
                    for (Boolean isGranted : permissions.values()) {
                        allGranted &= isGranted;
                    }
                    downloadHandler.handlePermissionResult(allGranted);
                }
        );
    }

    private void setupDownloadHandler() {
        downloadHandler = new DownloadButtonHandler(this, permissionLauncher);
    }
    private void initializeServerAdapter( EpisodeExtractedModel episodeModel) {
        // The adapter holds the shared baseUrl.serverModelList itself rather than a snapshot, so
        // the later clear and addAll on that list reach it once notifyDataSetChanged is called; a
        // fresh adapter is made on every episode change.
        serverAdapter = new ServerAdapter(this, baseUrl.serverModelList, episodeModel.getTitle(), episodeModel.getEpisodeNumber(), downloadHandler);
        serveritem.setAdapter(serverAdapter);
    }

    /**
     * Sets the heart from the watch-later document matching both the signed-in user's uid and this
     * link: filled when its "liked" field is true, empty otherwise, also empty when signed out or
     * when no document matches. A failed query shows a toast and leaves the image as it was.
     */
    public void checkLikeStatusAndUpdateUI(String itemId, ImageView likeImageView) {
        URL oURL = null;
        try {
            // The link must parse as a URL; a malformed one is rethrown as a RuntimeException
            // before any Firestore work starts.
            oURL = new URL(itemId);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
        oURL.getPath();

        // Initialize Firebase Auth and Firestore
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser currentUser = auth.getCurrentUser();

        // If the user is not logged in, set the default heart image and return
        if (currentUser == null) {
            likeImageView.setImageResource(R.drawable.heart);
            return;
        }

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        String userId = currentUser.getUid();

        // Query Firestore for the document with the specified link and userId
        db.collection("watchlater")
                .whereEqualTo("userId", userId)
                .whereEqualTo("link", itemId)
                .get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        if (!task.getResult().isEmpty()) {
                            // If several documents match the user and link, each one sets the
                            // image in turn, so the last one returned decides the heart.
                            for (DocumentSnapshot document : task.getResult()) {
                                Boolean isLiked = document.getBoolean("liked");
                                if (Boolean.TRUE.equals(isLiked)) {
                                    likeImageView.setImageResource(R.drawable.heartfill); // Update image to filled heart
                                } else {
                                    likeImageView.setImageResource(R.drawable.heart); // Update image to empty heart
                                }
                                Log.d("Firestore", "Document exists with ID: " + document.getId());
                            }
                        } else {
                            Log.d("Firestore", "No matching document found");
                            likeImageView.setImageResource(R.drawable.heart); // Set empty heart if no document found
                        }
                    } else {
                        Log.e("Firestore", "Error checking like status: ", task.getException());
                        Toast.makeText(likeImageView.getContext(), "Failed to check like status.", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void SetEpeLinks(EpisodeExtractedModel episodeModel) {
        // With a single-episode list both checks hold at position 0, so both arrows are hidden.
        if (Current_List_Position==baseUrl.episodes.size()-1){
            next.setVisibility(View.INVISIBLE);
        }else {
            next.setVisibility(View.VISIBLE);
        }
        if (Current_List_Position==0){
            backarr.setVisibility(View.INVISIBLE);
        }else {
            backarr.setVisibility(View.VISIBLE);

        }
        namechrabar.setText(episodeModel.getEpisodeNumber());
        // Typeomovie must not be null, since equals is called on it; "tv" shows the Arabic word
        // for episode before the episode number, and any other type shows the episode title.
        if(Typeomovie.equals("tv")){
            namechrabar.setText( " الحلقة "+episodeModel.getEpisodeNumber());

        }else {

            namechrabar.setText(episodeModel.getTitle());

        }


        // The adapter is created before scrapEpisodeContent starts, because updateServerList later
        // calls serverAdapter.notifyDataSetChanged and needs this episode's adapter in place.
        initializeServerAdapter(episodeModel);

        // The heart state is read here, and the click handler below toggles it by the same userId
        // and link pair.
        checkLikeStatusAndUpdateUI(episodeModel.getLink(),laterlike);


        scrapEpisodeContent(episodeModel.getLink());

        // The listeners are replaced on every episode change so that the captured episodeModel is
        // always the episode now on screen.
        comentgo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(nextbeforepe.this, Commentspage.class).putExtra("link",episodeModel.getLink()));
            }
        });
        laterlike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FirebaseAuth auth = FirebaseAuth.getInstance();
                FirebaseUser currentUser = auth.getCurrentUser();

                // Signed-out users are sent to the login screen and nothing is written.
                if (currentUser == null) {
                    // Redirect to login page if the user is not logged in
                    startActivity(new Intent(nextbeforepe.this, login.class));
                } else {
                    FirebaseFirestore db = FirebaseFirestore.getInstance();
                    String userId = currentUser.getUid();
                    String linkToCheck = episodeModel.getLink();

                    // Query for documents with the specified link and userId
                    db.collection("watchlater")
                            .whereEqualTo("userId", userId)
                            .whereEqualTo("link", linkToCheck)
                            .get()
                            .addOnCompleteListener(task -> {
                                if (task.isSuccessful()) {
                                    DocumentReference likeDocRef = null;
                                    // false here means a toggle on a missing document takes the
                                    // create branch below.
                                    boolean isLiked = false; // Default value

                                    if (!task.getResult().isEmpty()) {
                                        // Document exists, so we need to update it
                                        for (DocumentSnapshot document : task.getResult()) {
                                            // When several documents match, the last one's
                                            // reference and flag are the ones toggled.
                                            likeDocRef = document.getReference();
                                            isLiked = document.getBoolean("liked");
                                        }
                                    } else {
                                        // Document does not exist, so we need to create a new one
                                        likeDocRef = db.collection("watchlater").document();
                                    }

                                    // Unliking deletes the document rather than setting liked to
                                    // false, so "no document" and "not liked" mean the same thing,
                                    // which is also how checkLikeStatusAndUpdateUI reads it.
                                    if (isLiked) {
                                        // If the item is liked, unlike it by deleting the document
                                        likeDocRef.delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void aVoid) {
                                                laterlike.setImageResource(R.drawable.heart);
                                            }
                                        });
                                    } else {
                                        // If not liked, like it by setting or updating the document
                                        Map<String, Object> likeData = new HashMap<>();
                                        // userId and link are stored because both watch-later
                                        // queries in this class filter on exactly those two
                                        // fields; the title, image and episode number are stored
                                        // with them.
                                        likeData.put("liked", true);
                                        likeData.put("userId", userId);
                                        likeData.put("title", episodeModel.getTitle());
                                        likeData.put("link", episodeModel.getLink());
                                        likeData.put("imageUrl", episodeModel.getImageUrl());
                                        likeData.put("episodeNumber", episodeModel.getEpisodeNumber());

                                        // set replaces the whole document, whether it is the
                                        // existing match or the new auto-ID reference; the heart
                                        // turns filled only after the write succeeds.
                                        likeDocRef.set(likeData).addOnSuccessListener(new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void aVoid) {
                                                laterlike.setImageResource(R.drawable.heartfill);
                                            }
                                        });
                                    }
                                } else {
                                    // Handle errors
                                    Log.e("Firestore", "Error checking like status: ", task.getException());
                                    Toast.makeText(laterlike.getContext(), "Failed to check like status.", Toast.LENGTH_SHORT).show();
                                }
                            });
                }
            }
        });



    }

    private void scrapEpisodeContent(String episodeLink) {
        // The shared list is emptied as soon as a new episode is requested, before the new servers
        // arrive.
        baseUrl.serverModelList.clear();

        serverProgressBar.setVisibility(View.VISIBLE);
        // Both requests in this chain send baseUrl.SO as the Authorization header.
        AndroidNetworking.get(episodeLink)
                .addHeaders("Authorization", baseUrl.SO)
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {
                        // A page of an episode the user has already stepped away from is ignored
                        if (!episodeLink.equals(baseUrl.episodes.get(Current_List_Position).getLink())) {
                            return;
                        }
                        org.jsoup.nodes.Document doc = Jsoup.parse(response);
                        // The server list is not in the HTML itself; the first link element with
                        // rel alternate and type application/json points at a JSON document, and
                        // its href is fetched next.
                        Element linkAlternate = doc.select("link[rel=alternate][type=application/json]").first();

                        if (linkAlternate != null) {
                            String href = linkAlternate.attr("href");
                            fetchJsonData(href);
                        } else {
                            handleScrapingError("No server data found");
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        handleScrapingError("Error fetching episode data: " + anError.getMessage());
                    }
                });
    }

    private void fetchJsonData(String url) {

        // A plain pass-through, so the JSON request goes through the same stale-response check as
        // any other call to makeNetworkRequest.
        makeNetworkRequest(url);

    }

    private void makeNetworkRequest(String url) {
        // The episode shown when the request is made; its servers are dropped if the user has
        // stepped to another episode by the time they arrive
        String episodeLink = baseUrl.episodes.get(Current_List_Position).getLink();
        serverProgressBar.setVisibility(View.VISIBLE);
        AndroidNetworking.get(url)
                .addHeaders("Authorization", baseUrl.SO)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A response for an episode the user has left is dropped without touching
                        // the list or the progress bar.
                        if (episodeLink.equals(baseUrl.episodes.get(Current_List_Position).getLink())) {
                            handleServerResponse(response);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        handleError(anError);
                    }
                });
    }

    /**
     * A body without "repeatable_fields" gives a "No servers available" toast; the finally block
     * hides the progress bar on success, on a missing key and on a parse error alike.
     */
    private void handleServerResponse(JSONObject response) {
        try {
            if (response.has("repeatable_fields")) {
                JSONArray repeatableFields = response.getJSONArray("repeatable_fields");
                updateServerList(repeatableFields);
            } else {
                Toast.makeText(this, "No servers available", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "Error parsing response", Toast.LENGTH_SHORT).show();
        } finally {
            serverProgressBar.setVisibility(View.GONE);
        }
    }

    private void updateServerList(JSONArray repeatableFields) {
        // The list is cleared again because an earlier response for this same episode may already
        // have filled it. Responses for other episodes never get here.
        baseUrl.serverModelList.clear();
        Type listType = new TypeToken<List<ServerModel>>(){}.getType();
        // Gson maps each array element to a ServerModel by field name; an empty array gives an
        // empty list and so an empty server view.
        List<ServerModel> fetchedServers = new Gson().fromJson(repeatableFields.toString(), listType);
        baseUrl.serverModelList.addAll(fetchedServers);
        serverAdapter.notifyDataSetChanged();
    }

    private void handleError(ANError anError) {
        // A failed JSON request shows the library's error message and stops the spinner; the
        // server list stays as scrapEpisodeContent left it, already cleared.
        Toast.makeText(this, "Error: " + anError.getMessage(), Toast.LENGTH_SHORT).show();
        serverProgressBar.setVisibility(View.GONE);
    }

    private void handleScrapingError(String errorMessage) {
        // Used both when the episode page fails to load and when it has no JSON link; it logs,
        // shows a toast and hides the progress bar.
        Log.e("Serverpages", errorMessage);
        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
        serverProgressBar.setVisibility(View.GONE);
    }
}
