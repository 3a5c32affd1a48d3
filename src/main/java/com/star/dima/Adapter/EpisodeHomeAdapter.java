/*
 * Shows at most nine episodes in the laswatchitem2 layout, each with a backdrop, the series name
 * and an "S E" label. A tap opens Serverpages with the series title, id, type, position and a
 * compact "S<season>E<episode>" tag. Unlike EpisodeAdapter, it neither fills baseUrl.episodeModels
 * nor passes the episode object.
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
import com.star.dima.Pages.Serverpages;
import com.star.dima.Pages.ShowMoviePage;
import com.star.dima.R;

import java.util.List;

public class EpisodeHomeAdapter extends RecyclerView.Adapter<EpisodeHomeAdapter.EpisodeViewHolder> {

    private Context context;
    private List<EpisodeHomeModel> episodeList;

    public EpisodeHomeAdapter(Context context, List<EpisodeHomeModel> episodeList) {
        this.context = context;
        this.episodeList = episodeList;
    }


    @NonNull
    @Override
    public EpisodeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.laswatchitem2, parent, false);
        return new EpisodeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull EpisodeViewHolder holder, int position) {
        EpisodeHomeModel episode = episodeList.get(position);

        // Only the season label, series name and image are set; episodeTitle is never written in
        // this adapter.
        holder. episodeSeason.setText("S" + episode.getTemporada() + " E" + episode.getEpisodio());
        holder.cartoonName.setText(episode.getSerie());
        Glide.with(context).load(ShowMoviePage.checkAndModifyLink(episode.getDtBackdrop())) .placeholder(R.drawable.background_placehol) .into(holder.moviePoster);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // position indexes the full episodeList; because getItemCount caps the rows at
                // nine, it only ranges from 0 to 8.
                holder.itemView.getContext().startActivity(new Intent(holder.itemView.getContext(), Serverpages.class).putExtra("title",episode.getSerie()).putExtra("id",String.valueOf( episode.getId())).putExtra("type",episode.getType()).putExtra("Current_List_Position", String.valueOf(position)).putExtra("se","S" + episode.getTemporada() + "E" + episode.getEpisodio()));

            }
        });

    }


    @Override
    public int getItemCount() {
        if (episodeList != null) {
            // A list of 15 shows 9 rows and a list of 4 shows 4; items past the ninth are never
            // bound.
            return Math.min(episodeList.size(), 9);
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
