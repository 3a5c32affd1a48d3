/*
 * Lists scraped episodes with an image, an episode number and a title decoded by
 * decodeHtmlEntities. A tap replaces the static baseUrl.episodes with this adapter's list and
 * opens nextbeforepe with the episode, its link as "id", the fixed mode "tv", the row position and
 * the episode number as "se". The next screen therefore gets the shared list and an index into it.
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
import com.star.dima.Model.EpisodeExtractedModel;
import com.star.dima.Pages.nextbeforepe;
import com.star.dima.R;
import com.star.dima.baseUrl;

import java.util.List;

/**
 * The layout choice comes from itemType: 0 uses laswatchitem, anything else laswatchitem2.
 */
public class EpisodeExtractAdapter extends RecyclerView.Adapter<EpisodeExtractAdapter.EpisodeViewHolder> {

    private Context context;
    private List<EpisodeExtractedModel> episodeList;
    /**
     * Read both when rows are created and when they are bound, so settypeitem has to be called
     * before the RecyclerView inflates its first rows. Rows that already exist keep the layout
     * they were inflated with.
     */
    int itemType=0;

    public EpisodeExtractAdapter(Context context, List<EpisodeExtractedModel> episodeList) {
        this.context = context;
        this.episodeList = episodeList;
    }
    /**
     * Calls no notify method, so the change reaches only holders created after it.
     */
    public void settypeitem(int type) {
        this.itemType = type;
    }
    @NonNull
    @Override
    public EpisodeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        if(itemType==0){
            view = LayoutInflater.from(context).inflate(R.layout.laswatchitem, parent, false);
        }else{
            view = LayoutInflater.from(context).inflate(R.layout.laswatchitem2, parent, false);
        }

        return new EpisodeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull EpisodeViewHolder holder, int position) {
        EpisodeExtractedModel episode = episodeList.get(position);

        // episodeTitle is written only for type 0; with the other layout that field is left
        // untouched.
        if(itemType==0){
            holder.episodeTitle.setText(episode.getTitle());
        }

        holder. episodeSeason.setText(episode.getEpisodeNumber());
        // Only cartoonName gets the decoded title. For "Tom &amp; Jerry", cartoonName shows "Tom &
        // Jerry" while the type-0 episodeTitle shows the raw string.
        holder.cartoonName.setText(decodeHtmlEntities(episode.getTitle()));
        Glide.with(context).load(episode.getImageUrl()) .placeholder(R.drawable.background_placehol) .into(holder.moviePoster);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                baseUrl.episodes.clear();
                baseUrl.episodes.addAll(episodeList);
                // String.valueOf on the link gives the text "null" for a null link instead of
                // throwing. The position is captured at bind time and sent as a string.
                holder.itemView.getContext().startActivity(new Intent(holder.itemView.getContext(), nextbeforepe.class).putExtra("episode",episode).putExtra("moviegoer", "tv").putExtra("id",String.valueOf( episode.getLink())).putExtra("Current_List_Position", String.valueOf(position)).putExtra("se",episode.getEpisodeNumber() ));

            }
        });

    }


    /**
     * Html.fromHtml with FROM_HTML_MODE_LEGACY on API 24+ and the deprecated one-argument form
     * below it; tags are stripped and entities such as &amp; become &.
     */
    public String decodeHtmlEntities(String encodedString) {
        Spanned spanned;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spanned = Html.fromHtml(encodedString, Html.FROM_HTML_MODE_LEGACY);
        } else {
            spanned = Html.fromHtml(encodedString);
        }
        return spanned.toString();
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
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
