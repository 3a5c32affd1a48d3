/*
 * Turns a web link opened with the app into the matching in-app screen. The page at the link is
 * downloaded with Jsoup on a plain background thread, and its JSON alternate link yields a content
 * type and id. The type selects one of three AndroidNetworking requests to baseUrl.Base_API_URL.
 * Movies and TV shows are parsed into MovieModel, stored in the static baseUrl.movieINFO and
 * opened in ShowMoviePage, while episodes are parsed into EpisodeHomeModel and sent to Serverpages
 * as extras. Each successful path finishes this activity, so Back does not return to the loading
 * screen.
 */
package com.star.dima.Pages;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.star.dima.Model.EpisodeHomeModel;
import com.star.dima.Model.MovieModel;
import com.star.dima.Model.ServerModel;
import com.star.dima.R;
import com.star.dima.baseUrl;
import com.star.dima.tolls.RepeatableFieldsServerModelDeserializer;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class Loadintent extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loadintent);

        Intent intent = getIntent();
        // Only VIEW intents carrying data are handled; any other launch leaves the loading layout
        // showing with no request made.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            if (uri != null) {
                String url = uri.toString();
                Log.d("TAG", "Full URL: " + url);

                // Fetch and process the link on a background thread
                fetchLinkAndProcess(url);
            }
        }
    }

    private void fetchLinkAndProcess(String url) {
        // Jsoup's get is blocking network I/O, which Android does not allow on the main thread, so
        // the whole lookup runs on a new thread.
        new Thread(() -> {
            try {
                // Fetch the HTML page using Jsoup
                Document doc = Jsoup.connect(url).get();

                // Find the link element with rel="alternate" and type="application/json"
                Element linkElement = doc.select("link[rel=alternate][type=application/json]").first();

                if (linkElement != null) {
                    String href = linkElement.attr("href");
                    Log.d("TAG", "Found href: " + href);

                    // Extract the ID and type from the href
                    String[] parts = href.split("/");

                    String type = parts[parts.length - 2]; // The second-to-last part is the type
                    String id = parts[parts.length - 1];   // The last part is the ID

                    Log.d("TAG", "Type: " + type);
                    Log.d("TAG", "ID: " + id);



                    // Handle based on type
                    if ("movies".equals(type)) {
                        // Call for movie page
                        fetchMovieDetails(id);
                    } else if ("tvshows".equals(type)) {
                        // Call for TV show page
                        fetchTvDetails(id);
                    } else if ("episodes".equals(type)) {
                        // Call for episode servers page
                        fetchEpisodeDetails(id);
                    } else {
                        // Unknown types, a page without the JSON link and the fetch methods' errors
                        // only log, leaving this activity open with no feedback.
                        Log.e("TAG", "Unknown type: " + type);
                    }

                } else {
                    Log.e("TAG", "No link found with rel='alternate' and type='application/json'");
                }
            } catch (IOException e) {
                Log.e("TAG", "Error fetching page: " + e.getMessage());
                // Without the page there is nothing to open, so the loading screen closes
                runOnUiThread(() -> {
                    // The toast and finish must run on the UI thread, as this code is on the
                    // worker thread.
                    Toast.makeText(this, "تعذر فتح الرابط", Toast.LENGTH_SHORT).show();
                    finish();
                });
            }
        }).start();
    }

    private void fetchMovieDetails(String movieId) {
        // Construct the URL for fetching movie details
        String url = baseUrl.Base_API_URL+"movies/"+movieId;

        AndroidNetworking.get(url)
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The registered adapter makes Gson parse any List<ServerModel> in the
                        // response with RepeatableFieldsServerModelDeserializer instead of its
                        // default. A new Gson is built for each response.
                        Gson gson = new GsonBuilder()
                                .registerTypeAdapter(new TypeToken<List<ServerModel>>(){}.getType(), new RepeatableFieldsServerModelDeserializer())
                                .create();
                        // The parsed model travels to ShowMoviePage through this static field; the
                        // intent itself carries no extras.
                        baseUrl.movieINFO = gson.fromJson(response.toString(), MovieModel.class);


                        Intent sendDataToDetailsActivity = new Intent(Loadintent.this, ShowMoviePage.class);
                        startActivity(sendDataToDetailsActivity);
                        // Close current activity
                        finish();
                    }

                    // On failure the activity stays open on the loading layout and only a log line
                    // is written.
                    @Override
                    public void onError(ANError anError) {
                        // Handle the error
                        Log.e("Error", "Error fetching movie: " + anError.getErrorDetail());
                    }
                });
    }

    private void fetchTvDetails(String tvId) {
        // Construct the URL for fetching TV show details
        String url = baseUrl.Base_API_URL+"tvshows/"+tvId;

        AndroidNetworking.get(url)
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {


                        Gson gson = new GsonBuilder()
                                .registerTypeAdapter(new TypeToken<List<ServerModel>>(){}.getType(), new RepeatableFieldsServerModelDeserializer())
                                .create();
                        // TV shows are parsed into the same MovieModel and open the same page as
                        // movies; only the endpoint path differs.
                        baseUrl.movieINFO = gson.fromJson(response.toString(), MovieModel.class);


                        Intent sendDataToDetailsActivity = new Intent(Loadintent.this, ShowMoviePage.class);
                        startActivity(sendDataToDetailsActivity);
                        // Close current activity
                        finish();
                    }

                    @Override
                    public void onError(ANError anError) {
                        // Handle the error
                        Log.e("Error", "Error fetching TV show: " + anError.getErrorDetail());
                    }
                });
    }

    private void fetchEpisodeDetails(String episodeId) {
        // Construct the URL for fetching episode details
        String url = baseUrl.Base_API_URL+"episodes/"+episodeId;

        AndroidNetworking.get(url)
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Gson gson = new GsonBuilder()
                                .registerTypeAdapter(new TypeToken<List<ServerModel>>(){}.getType(), new RepeatableFieldsServerModelDeserializer())
                                .create();
                        // Episodes are parsed into EpisodeHomeModel instead of MovieModel, with
                        // the same ServerModel list handling as above.
                        EpisodeHomeModel model = gson.fromJson(response.toString(), EpisodeHomeModel.class);
                        // Everything Serverpages receives is a string. The numeric id goes through
                        // String.valueOf, the list position is fixed at "0", and "se" is built
                        // from season and episode, e.g. season 2 episode 5 gives "S2E5".
                        startActivity(new Intent(Loadintent.this, Serverpages.class)
                                .putExtra("title", model.getSerie())
                                .putExtra("id", String.valueOf(model.getId()))
                                .putExtra("type", model.getType())
                                .putExtra("Current_List_Position", String.valueOf(0))
                                .putExtra("se","S" + model.getTemporada() + "E" + model.getEpisodio()));
                        // Close current activity
                        finish();
                    }

                    // As with the other requests, an error here is only logged and the activity is
                    // not closed.
                    @Override
                    public void onError(ANError anError) {
                        // Handle the error
                        Log.e("Error", "Error fetching episode: " + anError.getErrorDetail());
                    }
                });
    }
}
