/*
 * Lists episodes with a backdrop image, the episode name, the series name and a season/episode
 * label built from getTemporada and getEpisodio. A tap copies this adapter's whole list into the
 * static baseUrl.episodeModels and opens Serverpages with the episode, its id, type, series title
 * and row position as extras. Serverpages therefore receives both the shared list and the row's
 * index into it.
 */
package com.star.dima.Adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.star.dima.Model.EpisodeHomeModel;
import com.star.dima.Model.EpisodeModel;
import com.star.dima.Pages.Serverpages;
import com.star.dima.Pages.ShowMoviePage;
import com.star.dima.R;
import com.star.dima.baseUrl;

import java.util.List;

public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.EpisodeViewHolder> {

    private Context context;
    private List<EpisodeModel> episodeList;
    private List<EpisodeHomeModel> episodeLists;


    public EpisodeAdapter(Context context, List<EpisodeModel> episodeList) {
        this.context = context;
        this.episodeList = episodeList;
    }


    @NonNull
    @Override
    public EpisodeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.laswatchitem, parent, false);
        return new EpisodeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull EpisodeViewHolder holder, int position) {
        EpisodeModel episode = episodeList.get(position);

        holder.episodeTitle.setText(episode.getEpisode_name());
        // Season 2, episode 5 shows "S2 E5"; the "se" extra below uses the same parts without the
        // space, "S2E5".
        holder. episodeSeason.setText("S" + episode.getTemporada() + " E" + episode.getEpisodio());
        holder.cartoonName.setText(episode.getSerie());
        // The backdrop path goes through ShowMoviePage.checkAndModifyLink before Glide loads it,
        // and the placeholder shows until the load completes.
        Glide.with(context).load(ShowMoviePage.checkAndModifyLink(episode.getDtBackdrop())) .placeholder(R.drawable.background_placehol) .into(holder.moviePoster);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing before addAll replaces whatever another screen left in the shared
                // static list, so it matches the list this row came from.
                baseUrl.episodeModels.clear();
                baseUrl.episodeModels.addAll(episodeList);
                // position is captured at bind time and matches the list index only while the list
                // is unchanged. The id and the position are sent as strings. The episode object is
                // put under both "episode" and "ismovieortv", which the putExtra overloads allow
                // only for a Serializable or Parcelable type.
                holder.itemView.getContext().startActivity(new Intent(holder.itemView.getContext(), Serverpages.class).putExtra("episode",episode).putExtra("ismovieortv",episode).putExtra("title",episode.getSerie()).putExtra("id",String.valueOf( episode.getId())).putExtra("type",episode.getType()).putExtra("Current_List_Position", String.valueOf(position)).putExtra("se","S" + episode.getTemporada() + "E" + episode.getEpisodio()));

            }
        });







    }



    @Override
    public int getItemCount() {
        // A null list gives an empty RecyclerView instead of an exception.
        if (episodeList != null) {
            return episodeList.size();
        } else {
            return 0;
        }
    }

    public static class EpisodeViewHolder extends RecyclerView.ViewHolder {
           ImageView moviePoster;
           TextView episodeTitle;
           TextView episodeSeason;
           TextView cartoonName;


        public EpisodeViewHolder(@NonNull View itemView) {
            super(itemView);


            moviePoster = itemView.findViewById(R.id.img_movie_poster);
            episodeTitle = itemView.findViewById(R.id.epetitle);
            episodeSeason = itemView.findViewById(R.id.epeseaso);
            cartoonName = itemView.findViewById(R.id.cattoonname);
        }
    }
}
