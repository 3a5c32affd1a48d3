/*
 * Holds a season's name, number and rating, and collects its episodes in the order addEpisode is
 * called.
 */
package com.star.dima.Model;

import java.util.ArrayList;
import java.util.List;

/**
 * A season scraped from a series page, with its episodes.
 */
public class SeasonModel {
    private String name;
    private String temporada;
    private String rating;
    private List<EpisodeExtractedModel> episodes = new ArrayList<>();

    public SeasonModel(String name, String temporada, String rating) {
        this.name = name;
        this.temporada = temporada;
        this.rating = rating;
    }

    public void addEpisode(EpisodeExtractedModel episode) {
        episodes.add(episode);
    }

    public List<EpisodeExtractedModel> getEpisodes() {
        // Returns the live list, not a copy, so adding to it changes the season itself.
        return episodes;
    }

    public String getTemporada() {
        return temporada;
    }
}
