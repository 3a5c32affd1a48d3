/*
 * Binds search results, a caller-owned list of MovieModel, into movie cards. Each card shows a
 * poster from a fixed image-host prefix with a placeholder, the title, the content, a
 * runtime/country/date line and the vote average. Tapping a card writes that movie into the static
 * baseUrl.movieINFO and then starts ShowMoviePage. A separate helper can request a movie's genres
 * from the app API and turn the JSON array into GenreModel objects with Gson.
 */
package com.star.dima.Adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.star.dima.Model.GenreModel;
import com.star.dima.Model.MovieModel;
import com.star.dima.Pages.ShowMoviePage;
import com.star.dima.R;
import com.star.dima.baseUrl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.MovieViewHolder> {
    /**
     * Used both to inflate rows and to start ShowMoviePage. No NEW_TASK flag is added, so this
     * context must be able to start activities directly, as an Activity can.
     */
    private final Context context;
    /**
     * Held by reference and never copied; changes the caller makes to it need a notify call before
     * they appear.
     */
    private final List<MovieModel> movieList;

    public SearchAdapter(Context context, List<MovieModel> movieList) {
        this.context = context;
        this.movieList = movieList;
    }

    @NonNull
    @Override
    public MovieViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_movie, parent, false);
        return new MovieViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull MovieViewHolder holder, int position) {
        MovieModel movie = movieList.get(position);

        // The poster path is appended to a fixed w780 size prefix, and the placeholder drawable
        // shows while the image loads.
        Glide.with(context)
                .load("https://image.tmdb.org/t/p/w780/" + movie.getDt_poster())
                .placeholder(R.drawable.background_splash)
                .into(holder.imageMoviePoster);
        holder.textMovieTitle.setText(movie.getTitle().getRendered());
        holder.textMovieDescription.setText(movie.getContent().getRendered());
        String info = movie.getRuntime() + " mins " + "\u2022" + " " +movie  .getCountry() + " " + "\u2022" + " "+ movie.getRelease_date();
        holder.textMovieInfo.setText(info);
        // The vote average is written into the genres view.
        holder.textMovieGenres.setText(movie.getVote_average());

        // The movie is stored in baseUrl.movieINFO before startActivity because the intent carries
        // no extras. That static field is the only link shown here between the tapped card and
        // ShowMoviePage.
        holder.itemView.setOnClickListener(view -> {
            baseUrl.movieINFO = movie;
            context.startActivity(new Intent(context, ShowMoviePage.class));
        });

    }

    @Override
    public int getItemCount() {
        return movieList.size();
    }

    /**
     * Sends a low-priority GET to Base_API_URL + "genres" + the id, with the shared Authorization
     * header. A JSON array reply goes to parseGenresResponse; an error goes to an empty onError
     * and is dropped.
     */
    private void getGenres(int movieId, MovieViewHolder holder) {
        String genresUrl = baseUrl.Base_API_URL + "genres" + movieId;
        AndroidNetworking.get(genresUrl)
                .setPriority(Priority.LOW)
                .addHeaders("Authorization", baseUrl.SO)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // Parse the JSON response into a list of GenreModel objects
                        parseGenresResponse(response);
                    }

                    @Override
                    public void onError(ANError error) {
                    }
                });
    }

    /**
     * Turns each array element into a GenreModel by passing its JSON string to Gson. If an element
     * fails, the exception is printed and the genres parsed before it are returned, so the list
     * may be shorter than the array but is never null.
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
            e.printStackTrace();
        }
        return genreList;
    }

    /**
     * Static, so it holds no reference to the adapter; only the five views that onBindViewHolder
     * fills are looked up.
     */
    static class MovieViewHolder extends RecyclerView.ViewHolder {
        ImageView imageMoviePoster, iconFavorite;
        TextView textMovieTitle, textMovieGenres, textMovieDescription, textMovieInfo, textMovieViews, textMovieRating;

        public MovieViewHolder(@NonNull View itemView) {
            super(itemView);
            imageMoviePoster = itemView.findViewById(R.id.image_movie_poster);
            textMovieTitle = itemView.findViewById(R.id.text_movie_title);
            textMovieGenres = itemView.findViewById(R.id.text_movie_genres);
            textMovieDescription = itemView.findViewById(R.id.text_movie_description);
            textMovieInfo = itemView.findViewById(R.id.text_movie_info);
        }
    }
}
