package com.star.dima;

import com.star.dima.Model.EpisodeExtractedModel;
import com.star.dima.Model.EpisodeModel;
import com.star.dima.Model.MovieModel;
import com.star.dima.Model.ServerModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The site's API root and the values that screens hand to each other through static fields.
 */
public class baseUrl {
    // The WordPress REST root of the site that Settings opens
    public static final String Base_API_URL = "https://moviehub.example/wp-json/wp/v2/";
    // Value of the Authorization header sent with the API requests
    public static final String SO = "Basic";
    // The player app's versionName that this app accepts
    public static final String WORKED_PLAYER_VERSION = "2.0";

    // The movie or TV show that ShowMoviePage shows
    public static MovieModel movieINFO;
    /**
     * Starts empty rather than null, so readers can iterate before any screen fills it. Being
     * static, it keeps its contents across screens until something replaces or clears it.
     */
    public static List<EpisodeModel> episodeModels = new ArrayList<>();
    // The scraped episodes of the season that nextbeforepe steps through
    public static List<EpisodeExtractedModel> episodes = new ArrayList<>();
    // The servers of the title on screen, shared with its ServerAdapter
    public static List<ServerModel> serverModelList = new ArrayList<>();
}
