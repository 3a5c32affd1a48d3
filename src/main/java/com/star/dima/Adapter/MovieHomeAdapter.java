/*
 * Shows poster rows in which each MovieHomeModel is bound directly as a MovieModel, which it must
 * extend for bindMovieToView to accept it. Binding loads the poster with Glide's full disk cache,
 * sets the title through ShowMoviePage.convertToArabicString, and sets the rating. A tap stores
 * the model in baseUrl.movieINFO and starts ShowMoviePage. loadTvData instead fetches
 * "tvshows/<id>" under baseUrl.Base_API_URL, parses the JSON with Gson into a MovieModel, and
 * fills the holder the same way from the network callback.
 */
package com.star.dima.Adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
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
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.star.dima.Model.MovieHomeModel;
import com.star.dima.Model.MovieModel;
import com.star.dima.Pages.ShowMoviePage;
import com.star.dima.R;
import com.star.dima.baseUrl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MovieHomeAdapter extends RecyclerView.Adapter<MovieHomeAdapter.MovieViewHolder> {
  private Context context;
  private List<MovieHomeModel> movieModels;
  private int size =0;
  private final Map<Integer, MovieModel> movieCache = new HashMap<>();
  ExecutorService executor = Executors.newSingleThreadExecutor();
  Handler handler = new Handler(Looper.getMainLooper());

  public MovieHomeAdapter(Context context, List<MovieHomeModel> movieModels, int size) {
    this.context = context;
    this.movieModels = movieModels;
    this.size=size;
  }


  @NonNull
  @Override
  public MovieViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {


    View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.movie_item,parent,false);

    return new MovieViewHolder(view);
  }

  @Override
  public void onBindViewHolder(@NonNull MovieViewHolder holder, int position) {
    MovieHomeModel movie = movieModels.get(position);
    bindMovieToView(movie, holder);
  }

  /**
   * Each bind sets a new click listener that captures this movie, replacing the listener left on a
   * recycled row.
   */
  private void bindMovieToView(MovieModel movieModel, MovieViewHolder holder) {
    // Load image
    String fullImageUrl = ShowMoviePage.checkAndModifyLink(movieModel.getDt_poster());
    // DiskCacheStrategy.ALL keeps both the downloaded original and the resized image on disk, so
    // rows scrolled back into view load from disk instead of the network.
    Glide.with(context).load(fullImageUrl).placeholder(R.drawable.background_placehol) .diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.posterImage);

    // Set movie title and rating
    holder.animeName.setText(ShowMoviePage.convertToArabicString(movieModel.getTitle().getRendered()));
    holder.tv_rating.setText(movieModel.getImdbRating());

    // Set item click listener
    holder.itemView.setOnClickListener(v -> {
      baseUrl.movieINFO = movieModel;
      // Uses the constructor's context. Starting an activity from a non-Activity context without
      // FLAG_ACTIVITY_NEW_TASK throws, so the caller must pass an Activity.
      context.startActivity(new Intent(context, ShowMoviePage.class));
    });
  }

  private void loadTvData(MovieHomeModel movie, MovieViewHolder holder) {

      // For id 42 this requests Base_API_URL followed by "tvshows/42".
      String url = baseUrl.Base_API_URL + "tvshows/" + movie.getId();

      AndroidNetworking.get(url)
              .setPriority(Priority.MEDIUM)
              .build()
              .getAsJSONObject(new JSONObjectRequestListener() {
                  @Override
                  public void onResponse(JSONObject response) {
                      try {
                          Gson gson = new Gson();
                          // Gson maps JSON fields onto MovieModel by field name. A parse error or
                          // a null title throws into the catch, which only prints the trace and
                          // leaves the row as it was.
                          MovieModel movieModel = gson.fromJson(response.toString(), MovieModel.class);

                          // Load image
                          String fullImageUrl = ShowMoviePage.checkAndModifyLink(movieModel.getDt_poster());
                          Glide.with(context).load(fullImageUrl).placeholder(R.drawable.background_placehol) .diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.posterImage);

                          // Set movie title and rating
                          holder.animeName.setText(ShowMoviePage.convertToArabicString(movieModel.getTitle().getRendered()));
                          holder.tv_rating.setText(movieModel.getImdbRating());

                          // Set item click listener
                          holder.itemView.setOnClickListener(v -> {
                              baseUrl.movieINFO = movieModel;
                              Intent intent = new Intent(context, ShowMoviePage.class);
                              context.startActivity(intent);
                          });
                      } catch (Exception e) {
                          e.printStackTrace();

                      }
                  }

                  // Network errors are dropped without feedback, and the row keeps whatever it
                  // showed before the request.
                  @Override
                  public void onError(ANError anError) {

                  }
              });

  }

  @Override
  public int getItemCount() {
    // A null list counts as empty; otherwise every item is shown, whatever size holds.
    if (movieModels != null) {

        return   movieModels.size();

    } else {
      return 0;
    }
  }


  public static class MovieViewHolder extends RecyclerView.ViewHolder{

    ImageView posterImage;

    TextView animeName;
    TextView tv_rating;

    public MovieViewHolder(@NonNull View itemView) {
      super(itemView);
      posterImage = itemView.findViewById(R.id.vb);
      animeName = itemView.findViewById(R.id.anime_name);
      tv_rating = itemView.findViewById(R.id.tv_rating);
    }
  }

}
