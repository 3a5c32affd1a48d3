/*
 * Read-only model filled by a JSON deserializer from the API's keys, which is why most field names
 * keep their snake_case. Title and content arrive as nested objects and are read through Rendered.
 * The nested Rendered objects are Serializable too, so a post can be serialized whole.
 */
package com.star.dima.Model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A movie or TV show post of the site's REST API; the keys are the API's own.
 */
public class MovieModel implements Serializable {
    private int id;
    private String date;
    private String type;
    private String link;
    /**
     * Callers read the text as getTitle().getRendered(). A post without a title leaves this null,
     * and that chained call then throws.
     */
    private Rendered title;
    private Rendered content;
    private String dt_poster;
    private String dt_backdrop;
    private String imdbRating;
    private String runtime;
    /**
     * The API's key is capitalised "Country", so the annotation is needed to fill this field.
     */
    @SerializedName("Country")
    private String country;
    private String release_date;
    private String vote_average;
    private String original_name;
    private String dt_views_count;

    public int getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public String getType() {
        return type;
    }

    public String getLink() {
        return link;
    }

    public Rendered getTitle() {
        return title;
    }

    public Rendered getContent() {
        return content;
    }

    public String getDt_poster() {
        return dt_poster;
    }

    public String getDt_backdrop() {
        return dt_backdrop;
    }

    public String getImdbRating() {
        return imdbRating;
    }

    public String getRuntime() {
        return runtime;
    }

    public String getCountry() {
        return country;
    }

    public String getRelease_date() {
        return release_date;
    }

    public String getVote_average() {
        return vote_average;
    }

    public String getOriginal_name() {
        return original_name;
    }

    public String getDt_views_count() {
        return dt_views_count;
    }

    /** The API's {"rendered": "..."} objects (title, content). */
    public static class Rendered implements Serializable {
        private String rendered;

        public String getRendered() {
            return rendered;
        }
    }
}
