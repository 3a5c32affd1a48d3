/*
 * Supplies a ViewPager with one page per movie of the given list. Each page is inflated from
 * slider_item and shows the title through convertToArabicString and the backdrop loaded by Glide.
 * A tap stores the movie in the shared baseUrl.movieINFO, then starts ShowMoviePage. Pages are
 * added to the container when created and removed when destroyed.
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
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.star.dima.Model.MovieModel;
import com.star.dima.Pages.ShowMoviePage;
import com.star.dima.R;
import com.star.dima.baseUrl;

import java.util.List;

/**
 * Pages of home's slider: each shows a movie's backdrop and title and opens it like MovieAdapter.
 */
public class SliderAdapter extends PagerAdapter {
    private Context context;
    private List<MovieModel> movieModels;

    public SliderAdapter(Context context, List<MovieModel> movieModels) {
        this.context = context;
        this.movieModels = movieModels;
    }

    @Override
    public int getCount() {
        return movieModels.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the page view itself as its key, so an identity comparison is
        // enough.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.slider_item, container, false);
        MovieModel movie = movieModels.get(position);
        TextView sliderTitle = view.findViewById(R.id.slider_title);
        sliderTitle.setText(ShowMoviePage.convertToArabicString(movie.getTitle().getRendered()));
        ImageView sliderImage = view.findViewById(R.id.slider_image);
        Glide.with(context).load(ShowMoviePage.checkAndModifyLink(movie.getDt_backdrop()))
                .placeholder(R.drawable.background_placehol).into(sliderImage);
        // The movie travels only through the static baseUrl.movieINFO, not as an intent extra, so
        // it is set before the activity starts.
        view.setOnClickListener(v -> {
            baseUrl.movieINFO = movie;
            context.startActivity(new Intent(context, ShowMoviePage.class));
        });
        // inflate was called with attachToRoot false, so without this the page would never appear
        // in the pager.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
