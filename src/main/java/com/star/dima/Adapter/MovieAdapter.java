/*
 * Shows movie posters with a title and a rating. The title is decoded from HTML entities, and the
 * poster path goes through ShowMoviePage.checkAndModifyLink before Glide loads it. A tap stores
 * the chosen MovieModel in the static baseUrl.movieINFO and then opens ShowMoviePage with no
 * extras. updateMovies swaps in a whole new list and redraws every row.
 */
package com.star.dima.Adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.star.dima.Model.MovieModel;
import com.star.dima.Pages.ShowMoviePage;
import com.star.dima.R;
import com.star.dima.baseUrl;

import java.util.List;

public class MovieAdapter extends RecyclerView.Adapter<MovieAdapter.MovieViewHolder> {
  private Context context;
  private List<MovieModel> movieModels;
  /**
   * A value of 1 caps the row count at 20; any other value shows the whole list.
   */
  private int Size=0;

  public MovieAdapter(Context context, List<MovieModel> movieModels, int Size){

      this.context = context;
      this.movieModels = movieModels;
      this.Size=Size;

  }


    /**
     * Keeps the reference rather than a copy, so later changes the caller makes to newMovies
     * appear on the next bind.
     */
    public void updateMovies(List<MovieModel> newMovies) {
        this.movieModels = newMovies;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public MovieViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.movie_item,parent,false);

        return new MovieViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MovieViewHolder holder, int position) {

        MovieModel movie =movieModels.get(position);



        // The title comes from the rendered field of the title object and is decoded, so "Fast
        // &amp; Furious" shows as "Fast & Furious".
        holder.animeName.setText(decodeHtmlEntities(movie.getTitle().getRendered()));

        holder.tv_rating.setText(movie.getImdbRating());

        String imageUrl = ShowMoviePage.checkAndModifyLink(movie.getDt_poster());

        Glide.with(context).load(imageUrl).placeholder(R.drawable.background_placehol).into(holder.posterImage);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The detail screen receives the movie only through this static field, so it is
                // assigned before startActivity. The last tapped movie stays there until another
                // tap replaces it.
                baseUrl.movieINFO=movie;

                Intent sendDataToDetailsActivity = new Intent(holder.itemView.getContext(), ShowMoviePage.class);

                holder.itemView.getContext().startActivity(sendDataToDetailsActivity);
            }
        });
    }




    @Override
    public int getItemCount() {
        if (movieModels != null) {
            if(Size==1){
                // With 35 movies and Size 1 this gives 20 rows; with 12 movies it gives 12.
                return Math.min(movieModels.size(), 20);
            }else{
                return movieModels.size();
            }
        } else {
            return 0;
        }
    }


    public String decodeHtmlEntities(String encodedString) {
        Spanned spanned;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spanned = Html.fromHtml(encodedString, Html.FROM_HTML_MODE_LEGACY);
        } else {
            spanned = Html.fromHtml(encodedString);
        }
        return spanned.toString();
    }

    public static class MovieViewHolder extends RecyclerView.ViewHolder{

        private ImageView posterImage;
        private TextView year;
        private TextView animeName;
        private TextView tv_rating;

        public MovieViewHolder(@NonNull View itemView) {
            super(itemView);
            // The poster is the view with id vb in movie_item.
            posterImage = itemView.findViewById(R.id.vb);
            animeName = itemView.findViewById(R.id.anime_name);
            tv_rating = itemView.findViewById(R.id.tv_rating);
        }
    }

}
