/*
 * Shows the details of the title held in baseUrl.movieINFO: text fields, poster, genres, a
 * shuffled row of other movies from DataViewModel, and a like toggle backed by a Firestore "likes"
 * collection keyed by userId and itemId. The model must be read before initViews, because the
 * listeners and the like check set up there dereference it. When the type is "movies", it fills
 * the shared baseUrl.serverModelList from a file cache or the API, and the watch button opens
 * Serverpages. Any other type scrapes the title's web page with Jsoup into seasons and shows the
 * chosen season's episodes in a horizontal list. Network and Firestore results arrive in callbacks
 * that write to the views directly.
 */
package com.star.dima.Pages;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.StringRequestListener;
import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.nvanbenschoten.motion.ParallaxImageView;
import com.star.dima.Adapter.EpisodeExtractAdapter;
import com.star.dima.Adapter.MovieAdapter;
import com.star.dima.Auth.login;
import com.star.dima.Model.EpisodeExtractedModel;
import com.star.dima.Model.EpisodeModel;
import com.star.dima.Model.GenreModel;
import com.star.dima.Model.MovieModel;
import com.star.dima.Model.SeasonModel;
import com.star.dima.Model.ServerModel;
import com.star.dima.R;
import com.star.dima.ViewModels.DataViewModel;
import com.star.dima.baseUrl;
import com.star.dima.tolls.FileCacheUtil;
import com.star.dima.tolls.RepeatableFieldsServerModelDeserializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ShowMoviePage extends AppCompatActivity {
    /**
     * One cache file serves every title; entries inside it are told apart by their "id" field in
     * fetchServerModels.
     */
    private static final String CACHE_FILE_NAME = "server_models_cache.json";
    private static final String TAG = "ShowMoviePage";

    private TextView titleOfMovie, titleMini, tvRating, dateOf, movieView, textStory, ratenn;
    ParallaxImageView image_thumbnail;
    private RecyclerView similarMoviesRv, episodesList, genresRv;
    private RelativeLayout watchEpisodeNow, seasons;
    private ImageView moviePoster, goBack, likeaddvar, comentgo, shaerrpge;
    private AutoCompleteTextView autoComplete;
    private DataViewModel dataViewModel;
    private MovieModel movieModel;
    private List<SeasonModel> allSeasons = new ArrayList<>();
    /**
     * Backing list of episodeAdapter. It is changed in place and never reassigned, because the
     * adapter was built with this very list object.
     */
    private List<EpisodeExtractedModel> allEpisodes = new ArrayList<>();
    private EpisodeExtractAdapter episodeAdapter;
    private int currentEpisodePage = 1;
    /**
     * Title of the season whose episodes are shown: set to the first title when seasons load, and
     * to the picked title on each selection.
     */
    private String currentSeason;
    private boolean isLoadingEpisodes = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_movie_page);

        // The model comes from a static field rather than the Intent, so the caller must set
        // baseUrl.movieINFO before starting this activity. initViews and every loader dereference
        // it.
        movieModel = baseUrl.movieINFO;

        // Views and episodeAdapter must exist before loadMovieData writes text into them and
        // before the asynchronous season callback fills allEpisodes.
        initViews();
        setupViewModel();
        loadMovieData();
        setupClickListeners();
    }

    private void initViews() {
        shaerrpge = findViewById(R.id.shaerrpge);

        titleOfMovie = findViewById(R.id.titleofmofi);
        image_thumbnail = findViewById(R.id.image_thumbnail);
        titleMini = findViewById(R.id.titlemini);
        tvRating = findViewById(R.id.tv_rating);
        dateOf = findViewById(R.id.dateof);
        movieView = findViewById(R.id.movieview);
        textStory = findViewById(R.id.textstory);
        similarMoviesRv = findViewById(R.id.similarmov_rv);
        episodesList = findViewById(R.id.epiodeslisy);
        watchEpisodeNow = findViewById(R.id.watchepenoew);
        seasons = findViewById(R.id.seasons);
        moviePoster = findViewById(R.id.vb);
        goBack = findViewById(R.id.goback);
        autoComplete = findViewById(R.id.auto_complet);
        likeaddvar = findViewById(R.id.likeaddvar);
        comentgo = findViewById(R.id.comentgo);
        ratenn = findViewById(R.id.ratenn);

        // The adapter keeps allEpisodes itself, so the episode row is refreshed by calling clear
        // and addAll on that list, followed by notifyDataSetChanged.
        episodeAdapter = new EpisodeExtractAdapter(this, allEpisodes);
        episodesList.setAdapter(episodeAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        episodesList.setLayoutManager(layoutManager);
        // Sets the heart from Firestore before any tap; after that the toggle's success callbacks
        // keep the icon in step with the stored state.
        checkLikeStatusAndUpdateUI(String.valueOf(movieModel.getId()), likeaddvar);
        likeaddvar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseAuth auth = FirebaseAuth.getInstance();
                FirebaseUser currentUser = auth.getCurrentUser();

                // Without a signed-in user there is no uid to key the like on, so the login screen
                // opens and nothing is read or written.
                if (currentUser == null) {
                    startActivity(new Intent(ShowMoviePage.this, login.class));

                    return;
                }

                FirebaseFirestore db = FirebaseFirestore.getInstance();
                String itemId = String.valueOf(movieModel.getId());
                String userId = currentUser.getUid();
                // Only the exact type "movies" is stored as "movie"; any other value, including
                // null, is stored as "tv".
                String itemType = "movies".equals(movieModel.getType()) ? "movie" : "tv"; // Determine type
                db.collection("likes")
                        .whereEqualTo("userId", userId)
                        .whereEqualTo("itemId", itemId)
                        .get()
                        .addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {
                                boolean isLiked = false;
                                DocumentReference likeDocRef = null;

                                // If several documents match, the loop keeps the last one, so only
                                // its reference and liked value decide what the tap does.
                                if (!task.getResult().isEmpty()) {
                                    for (DocumentSnapshot document : task.getResult()) {
                                        likeDocRef = document.getReference();
                                        isLiked = document.getBoolean("liked");
                                    }
                                } else {
                                    // With no match, document() makes a reference with a generated
                                    // id on the client only; nothing is stored until set is called
                                    // below.
                                    likeDocRef = db.collection("likes").document();
                                }

                                // Unliking deletes the document instead of setting liked to false,
                                // so an unliked item has no document at all, which
                                // checkLikeStatusAndUpdateUI reads as not liked.
                                if (isLiked) {
                                    likeDocRef.delete()
                                            .addOnSuccessListener(aVoid -> {
                                                likeaddvar.setImageResource(R.drawable.heart);
                                            })
                                            .addOnFailureListener(e -> Log.e("Firestore", "Error removing like: ", e));
                                } else {
                                    // userId and itemId are the fields the query above filters on,
                                    // so the next tap finds this document again; itemType records
                                    // movie or tv.
                                    Map<String, Object> likeData = new HashMap<>();
                                    likeData.put("liked", true);
                                    likeData.put("itemId", itemId);
                                    likeData.put("userId", userId);
                                    likeData.put("itemType", itemType);

                                    // set replaces the whole document. For an existing document
                                    // whose liked was false, this rewrites all four fields rather
                                    // than flipping one.
                                    likeDocRef.set(likeData)
                                            .addOnSuccessListener(aVoid -> {
                                                likeaddvar.setImageResource(R.drawable.heartfill);
                                            })
                                            .addOnFailureListener(e -> Log.e("Firestore", "Error adding like: ", e));
                                }
                            } else {
                                // A failed query changes neither the icon nor Firestore; the user
                                // only sees the toast.
                                Log.e("Firestore", "Error checking like status: ", task.getException());
                                Toast.makeText(ShowMoviePage.this, "Failed to check like status.", Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        });
        shaerrpge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The description passed here is the raw rendered HTML; shareMovieDetails flattens
                // it to one line of plain text before sharing.
                shareMovieDetails(movieModel.getDt_poster(),movieModel.getContent().getRendered());
            }
        });
        comentgo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ShowMoviePage.this, Commentspage.class).putExtra("link", movieModel.getLink()));

            }
        });
        // ratenn shows the same IMDb rating string as tvRating, set in updateUI.
        ratenn.setText(movieModel.getImdbRating());



    }
    /**
     * Builds a single plain-text message from the flattened description, a page URL made from the
     * title's type and id, and a download line. For example, type "movies" and id 42 give a page
     * URL ending in "/movies/42". The user then picks the target app through a chooser.
     */
    private void shareMovieDetails(String posterUrl, String description) {
        // URL to the movie page
        String movieUrl = "https://media-site.example/"+movieModel.getType()+"/"+movieModel.getId();

        // Direct URL for downloading or accessing
        String directurl = "https://downloads.example/app.apk";
        // Prepare the share content with the description and URLs
        String shareContent = convertToArabicString(description) + "\n\n" + movieUrl
                + "\n\n"+" حمل التطبيق الان مباشرة  "+ directurl;
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
        shareIntent.setType("text/plain");
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Create and start the chooser
        startActivity(Intent.createChooser(shareIntent, "شارك  "));
    }
    /**
     * Runs the same likes query the toggle uses and shows the filled heart only when a document
     * has liked equal to Boolean.TRUE; a missing or null field counts as not liked. With several
     * matching documents, each sets the icon in turn, so the last one wins.
     */
    private void checkLikeStatusAndUpdateUI(String itemId, ImageView likeImageView) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser currentUser = auth.getCurrentUser();

        if (currentUser == null) {
            // User is not logged in, set default heart icon and return
            likeImageView.setImageResource(R.drawable.heart);
            return;
        }

        // Initialize Firestore instance
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        String userId = currentUser.getUid();

        db.collection("likes")
                .whereEqualTo("userId", userId)
                .whereEqualTo("itemId", itemId)
                .get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        if (!task.getResult().isEmpty()) {
                            // There is at least one document for the given userId and itemId
                            for (DocumentSnapshot document : task.getResult()) {
                                Boolean isLiked = document.getBoolean("liked");
                                if (Boolean.TRUE.equals(isLiked)) {
                                    // If liked, set the filled heart icon
                                    likeImageView.setImageResource(R.drawable.heartfill);
                                } else {
                                    // If not liked, set the heart icon
                                    likeImageView.setImageResource(R.drawable.heart);
                                }
                            }
                        } else {
                            // No document found for the given userId and itemId
                            likeImageView.setImageResource(R.drawable.heart);
                        }
                    } else {
                        // Handle any errors
                        Log.e("Firestore", "Error checking like status: ", task.getException());
                        Toast.makeText(likeImageView.getContext(), "Failed to check like status.", Toast.LENGTH_SHORT).show();
                    }
                });
    }


    /**
     * fetchMovies starts the load, and the observer is tied to this activity's lifecycle, so
     * updateSimilarMovies runs for each list the LiveData delivers while the activity is active.
     */
    private void setupViewModel() {
        dataViewModel = new ViewModelProvider(this).get(DataViewModel.class);
        dataViewModel.fetchMovies();
        dataViewModel.getMovies().observe(this, this::updateSimilarMovies);
    }

    /**
     * Only the exact string "movies" takes the movie path; every other type, null included, takes
     * the series path, since equals is called on the literal.
     */
    private void loadMovieData() {
        updateUI();
        getGenres(movieModel.getId());
        if ("movies".equals(movieModel.getType())) {
            setupMovieView();
        } else {
            setupTVSeriesView();
        }
    }

    /**
     * Title and story are rendered HTML, so both go through convertToArabicString. The same poster
     * URL feeds both the small poster and the parallax header, each with the same placeholder
     * while it loads.
     */
    private void updateUI() {
        titleOfMovie.setText(movieModel.getOriginal_name());
        titleMini.setText(convertToArabicString(movieModel.getTitle().getRendered()));
        tvRating.setText(movieModel.getImdbRating());
        dateOf.setText(movieModel.getDate());
        // The count is printed through %s followed by a fixed word, so a count of 1200 shows as
        // "1200" then that word.
        movieView.setText(String.format("%s مشاهدة", movieModel.getDt_views_count()));
        textStory.setText(convertToArabicString(movieModel.getContent().getRendered()));

        Glide.with(this).load(checkAndModifyLink(movieModel.getDt_poster()))
                .placeholder(R.drawable.background_placehol).into(moviePoster);
        Glide.with(this).load(checkAndModifyLink(movieModel.getDt_poster())).placeholder(R.drawable.background_placehol).into(image_thumbnail)
                ;

    }

    public static String checkAndModifyLink(String link) {
        String fullUrlPattern = "^(http|https)://.*";
        if (Pattern.matches(fullUrlPattern, link)) {
            return link;
        }
        // Relative paths are resolved against the TMDB image host
        return "https://image.tmdb.org/t/p/w780" + link;
    }

    private void setupClickListeners() {
        goBack.setOnClickListener(v -> finish());
        // Serverpages receives the raw rendered title, the id as a string, and the type under the
        // extras "title", "id" and "type".
        watchEpisodeNow.setOnClickListener(v -> startActivity(new Intent(this, Serverpages.class)
                .putExtra("title", movieModel.getTitle().getRendered())
                .putExtra("id", String.valueOf(movieModel.getId())).putExtra("type", movieModel.getType())));
    }

    /**
     * Shows the watch button, hides the season picker, and starts loading servers at once, without
     * waiting for a tap.
     */
    private void setupMovieView() {
        watchEpisodeNow.setVisibility(View.VISIBLE);
        seasons.setVisibility(View.GONE);
        fetchServerModels();
    }

    /**
     * The mirror of setupMovieView: the watch button is hidden, and episodes are chosen through
     * the season dropdown instead.
     */
    private void setupTVSeriesView() {
        watchEpisodeNow.setVisibility(View.GONE);
        seasons.setVisibility(View.VISIBLE);
        getSeasons();
    }

    /**
     * Scans the shared cache for an entry whose "id" equals this title's id; a hit is parsed and
     * no request is made. On a miss, or when there is no cache, it requests movies/{id} with the
     * Authorization header. After a successful parse, it saves the response, so the next visit to
     * the same title is served from the cache. A JSONException on one cached entry is logged and
     * the scan moves on to the next.
     */
    private void fetchServerModels() {
        // Try to read the cached response
        JSONArray cachedMovies = FileCacheUtil.readMoviesFromCache(this, CACHE_FILE_NAME);
        if (cachedMovies != null) {
            // Iterate through the cached movies to find the one that matches the current movie ID
            for (int i = 0; i < cachedMovies.length(); i++) {
                try {
                    JSONObject cachedMovie = cachedMovies.getJSONObject(i);
                    // id is read as a string and then parsed, so a cached 42 and a cached "42"
                    // both match a title whose id is 42.
                    if (movieModel.getId() == Integer.parseInt(cachedMovie.optString("id"))) {
                        // If a cached movie is found, parse the server models from the cached response
                        Log.d(TAG, "Movie found in cache: " + cachedMovie.toString());
                        parseServerModels(cachedMovie);
                        return;  // Exit the method once a matching movie is found in the cache
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Error parsing cached movie: " + e.getMessage());
                }
            }
        }

        // If no cache is found or if the cached data doesn't contain the matching movie, fetch from network
        String url = baseUrl.Base_API_URL + "movies/" + movieModel.getId();
        AndroidNetworking.get(url)
                .setPriority(Priority.MEDIUM)
                .addHeaders("Authorization", baseUrl.SO)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e(TAG, "response: " + response);
                        // Saving comes after parsing, so a response that makes parseServerModels
                        // throw is never written to the cache.
                        try {
                            // Parse the response and update serverModelList
                            parseServerModels(response);

                            // Write the response to cache
                            FileCacheUtil.saveMovieToCache(ShowMoviePage.this, CACHE_FILE_NAME, response);
                        } catch (JSONException e) {
                            Log.e(TAG, "Error parsing JSON response: " + e.getMessage());
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        Log.e(TAG, "Error: " + anError.getErrorDetail());
                    }
                });
    }

    // Helper method to parse the server models from JSON and populate the serverModelList
    private void parseServerModels(JSONObject response) throws JSONException {
        // The list is shared through baseUrl, so it is cleared first. Otherwise this title's
        // servers would be appended to those of the last one parsed, or, when "repeatable_fields"
        // is missing or JSON null, the last title's servers would stay.
        baseUrl.serverModelList.clear(); // Clear the list before adding new items
        // has alone is not enough: a key holding JSON null would make getJSONArray throw, so that
        // case is skipped and the cleared list stays empty.
        if (response.has("repeatable_fields") && !response.isNull("repeatable_fields")) {
            JSONArray repeatableFieldsArray = response.getJSONArray("repeatable_fields");

            for (int i = 0; i < repeatableFieldsArray.length(); i++) {
                // getJSONObject throws on an element that is not an object, which ends the loop
                // with the servers before it already added to the list.
                JSONObject field = repeatableFieldsArray.getJSONObject(i);
                // Missing fields become empty strings rather than null, so each ServerModel always
                // gets four non-null strings.
                ServerModel serverModel = new ServerModel(
                        field.optString("name", ""),   // name
                        field.optString("select", ""), // select
                        field.optString("idioma", ""), // idioma
                        field.optString("url", "")     // url
                );
                baseUrl.serverModelList.add(serverModel); // Populate serverModelList
            }
        }
    }

    /**
     * Downloads the title's web page from its link rather than the API, and scrapes it. Each
     * div.se-c block becomes a SeasonModel named by its span.se-t text, holding one
     * EpisodeExtractedModel per li under ul.episodios. On error, only a log line is written and
     * the dropdown stays empty.
     */
    private void getSeasons() {
        AndroidNetworking.get(movieModel.getLink())
                .setPriority(Priority.LOW)
                .addHeaders("Authorization", baseUrl.SO)
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {
                        // A fresh list is built for each response, so seasons from an earlier
                        // response are never mixed in.
                        List<SeasonModel> seasonModelList = new ArrayList<>();
                        Document doc = Jsoup.parse(response);

                        // Select all seasons
                        Elements seasons = doc.select("div.se-c");

                        for (Element season : seasons) {
                            // text() joins the text of every match, so a block without span.se-t
                            // gives an empty season title, and two such blocks would share that
                            // title.
                            String seasonNumber = season.select("div.se-q span.se-t").text();
                            String seasonRating = season.select("div.se-q .se_rating").text();
                            SeasonModel seasonModel = new SeasonModel(movieModel.getOriginal_name(), seasonNumber, seasonRating);

                            // Select all episodes in this season
                            Elements episodes = season.select("ul.episodios li");

                            for (Element episode : episodes) {
                                String episodeNumber = episode.select(".numerando").text();
                                String episodeTitle = episode.select(".episodiotitle a").text();
                                String episodeLink = episode.select(".episodiotitle a").attr("href");
                                String episodeDate = episode.select(".episodiotitle .date").text();
                                // data-src is read first, and src is read only when data-src is
                                // empty, because attr returns an empty string for a missing
                                // attribute.
                                String imageUrl = episode.select(".imagen img").attr("data-src");
                                if (imageUrl.isEmpty()) {
                                    imageUrl = episode.select(".imagen img").attr("src");
                                }

                                // Create new episode object
                                EpisodeExtractedModel episodeModel = new EpisodeExtractedModel(
                                        episodeNumber,  // Episode Number
                                        movieModel.getTitle().getRendered(),      // Series Title
                                        episodeLink,    // Episode Link
                                        episodeDate,    // Episode Date
                                        imageUrl        // Image URL
                                );
                                seasonModel.addEpisode(episodeModel);
                            }

                            // A season is added even when it has no episodes, so it still appears
                            // in the dropdown and selecting it shows an empty row.
                            seasonModelList.add(seasonModel);
                        }

                        // Now pass the populated seasonModelList to set up the adapter
                        setupSeasonAdapter(seasonModelList);
                    }

                    @Override
                    public void onError(ANError anError) {
                        Log.e(TAG, "onError: " + anError.getMessage());
                    }
                });
    }

    /**
     * Fills the dropdown with season titles in page order and shows the first season's episodes at
     * once. Seasons are matched back by title string, so two seasons with the same title both
     * resolve to whichever comes first in the list.
     */
    private void setupSeasonAdapter(List<SeasonModel> seasonModelList) {
        ArrayList<String> seasonTitles = new ArrayList<>();
        for (SeasonModel season : seasonModelList) {
            seasonTitles.add(season.getTemporada());  // Season title
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.custom_spinner, seasonTitles);
        autoComplete.setAdapter(adapter);

        // Each selection resets the page counter, empties the shared list and notifies the
        // adapter, then adds the chosen season's episodes and notifies it again.
        autoComplete.setOnItemClickListener((parent, view, position, id) -> {
            currentSeason = (String) parent.getItemAtPosition(position);
            currentEpisodePage = 1;
            allEpisodes.clear();
            episodeAdapter.notifyDataSetChanged();

            // Find the corresponding season from seasonModelList
            for (SeasonModel season : seasonModelList) {
                // equals is called on the season's own title, so a season built with a null title
                // would throw here during the search.
                if (season.getTemporada().equals(currentSeason)) {
                    allEpisodes.addAll(season.getEpisodes()); // Add all episodes of this season
                    break;
                }
            }

            episodeAdapter.notifyDataSetChanged();  // Notify the adapter to refresh the list
        });

        // Initialize with the first season
        if (!seasonTitles.isEmpty()) {
            // Runs only when at least one season was scraped; otherwise nothing is selected and
            // the episode row keeps its current contents.
            currentSeason = seasonTitles.get(0);

            for (SeasonModel season : seasonModelList) {
                if (season.getTemporada().equals(currentSeason)) {
                    allEpisodes.addAll(season.getEpisodes()); // Display episodes from the first season
                    break;
                }
            }

            episodeAdapter.notifyDataSetChanged();  // Notify adapter to display episodes
        }
    }


    private List<EpisodeModel> filterEpisodes(List<EpisodeModel> episodeModelList, int seasonNumber) {
        List<EpisodeModel> filteredEpisodes = new ArrayList<>();
        for (EpisodeModel episode : episodeModelList) {
            Log.d(TAG, "filterEpisodes: " + episode.getSerie());
            Log.d(TAG, "filterEpisodes: " + movieModel.getOriginal_name());
            Log.d(TAG, "filterEpisodes: " + episode.getTemporada());
            Log.d(TAG, "filterEpisodes: " + String.valueOf(seasonNumber));
            if (episode.getSerie().contains(movieModel.getOriginal_name()) && episode.getTemporada().equals(String.valueOf(seasonNumber))) {
                Log.d(TAG, "filterEpisodes: " + episode.getSerie());
                Log.d(TAG, "filterEpisodes: " + movieModel.getOriginal_name());
                Log.d(TAG, "filterEpisodes: " + episode.getTemporada());
                Log.d(TAG, "filterEpisodes: " + String.valueOf(seasonNumber));
                filteredEpisodes.add(episode);
            }
        }
        return filteredEpisodes;
    }


    /**
     * Asks the API for the genres attached to this post id; unlike the server and season requests,
     * it sends no Authorization header. On success, the parsed list replaces the labels in
     * genres_layout; on error, the layout keeps what it had.
     */
    private void getGenres(int movieId) {
        String url = baseUrl.Base_API_URL + "genres?post=" + movieId;
        AndroidNetworking.get(url)
                .setPriority(Priority.LOW)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {
                        List<GenreModel> genres = parseGenresResponse(response);
                        updateGenreList(genres);
                    }

                    @Override
                    public void onError(ANError error) {
                        Log.e(TAG, "Error fetching genres: " + error.getErrorDetail());
                    }
                });
    }

    /**
     * removeAllViews comes first, so a repeated call does not stack labels. Each genre becomes a
     * clickable white TextView with a trailing space as separator, in the Kufi font from assets; a
     * tap only shows a toast with the name.
     */
    private void updateGenreList(List<GenreModel> genres) {
        LinearLayout genresLayout = findViewById(R.id.genres_layout);
        genresLayout.removeAllViews();

        for (GenreModel genre : genres) {
            TextView genreTextView = new TextView(this);
            genreTextView.setText(genre.getName()+" ");
            genreTextView.setClickable(true);
            genreTextView.setTextColor(getResources().getColor(R.color.white));
            Typeface customFont = Typeface.createFromAsset(getAssets(), "font/arabic_kufi.ttf");
            genreTextView.setTypeface(customFont);
            genreTextView.setTextSize(13);
            genreTextView.setOnClickListener(v -> Toast.makeText(this, "Genre: " + genre.getName(), Toast.LENGTH_SHORT).show());
            genresLayout.addView(genreTextView);
        }
    }

    /**
     * Collections.shuffle reorders the list it is given, not a copy, so the order also changes for
     * anything else holding that list. Each new emission builds a new MovieAdapter over the
     * shuffled list.
     */
    private void updateSimilarMovies(List<MovieModel> movies) {
        Collections.shuffle(movies);
        MovieAdapter adapter = new MovieAdapter(this, movies, 1);
        similarMoviesRv.setAdapter(adapter);
    }

    private List<SeasonModel> parseMoviesResponse(JSONArray moviesArray) {
        Gson gson = new Gson();
        Type movieListType = new TypeToken<List<SeasonModel>>() {
        }.getType();
        return gson.fromJson(moviesArray.toString(), movieListType);
    }

    private List<EpisodeExtractedModel> parseEpisResponse(JSONArray moviesArray) {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(EpisodeExtractedModel.class, new RepeatableFieldsServerModelDeserializer())
                .create();
        Type movieListType = new TypeToken<List<EpisodeModel>>() {
        }.getType();
        return gson.fromJson(moviesArray.toString(), movieListType);
    }

    /**
     * Each element is parsed with Gson in turn. An exception ends the loop but keeps what was
     * parsed before it, so a bad third element still returns the first two genres.
     */
    private List<GenreModel> parseGenresResponse(JSONArray response) {
        Gson gson = new Gson();
        List<GenreModel> genreList = new ArrayList<>();
        try {
            for (int i = 0; i < response.length(); i++) {
                JSONObject genreObject = response.getJSONObject(i);
                GenreModel genre = gson.fromJson(genreObject.toString(), GenreModel.class);
                genreList.add(genre);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error parsing genres: " + e.getMessage());
        }
        return genreList;
    }

    /**
     * This turns HTML into one line of plain text. For example, "<p>A &amp; B\n\nC</p>" becomes "A
     * & B C".
     */
    public static String convertToArabicString(String htmlString) {
        String decodedHtml;
        // API 24 and later use FROM_HTML_MODE_LEGACY, and older versions use the one-argument
        // form. Both decode entities and turn the markup into styled text, whose toString drops
        // the tags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            decodedHtml = Html.fromHtml(htmlString, Html.FROM_HTML_MODE_LEGACY).toString();
        } else {
            decodedHtml = Html.fromHtml(htmlString).toString();
        }
        // Entities are decoded first, so encoded markup such as "&lt;b&gt;" becomes "<b>" and is
        // then stripped here.
        String cleanString = decodedHtml.replaceAll("<[^>]*>", "");
        // Trimming, then collapsing every run of whitespace, including the newlines left by
        // paragraph breaks, into one space yields a single line; an input of only tags and spaces
        // gives an empty string.
        cleanString = cleanString.trim().replaceAll("\\s+", " ");
        return cleanString;
    }
}
