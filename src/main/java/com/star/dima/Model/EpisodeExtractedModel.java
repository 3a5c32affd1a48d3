/*
 * Holds one episode's number, title, link, date and image URL, all strings fixed at construction.
 * Serializable lets it go into an intent or bundle.
 */
package com.star.dima.Model;

import java.io.Serializable;

/**
 * An episode scraped from a series page.
 */
public class EpisodeExtractedModel implements Serializable {
    private String episodeNumber;
    private String title;
    private String link;
    private String date;
    private String imageUrl;

    /**
     * Each value is kept as given, with no check for null or empty.
     */
    public EpisodeExtractedModel(String episodeNumber, String title, String link, String date, String imageUrl) {
        this.episodeNumber = episodeNumber;
        this.title = title;
        this.link = link;
        this.date = date;
        this.imageUrl = imageUrl;
    }

    public String getEpisodeNumber() {
        return episodeNumber;
    }

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
