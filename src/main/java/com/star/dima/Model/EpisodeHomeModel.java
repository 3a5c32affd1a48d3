/*
 * Read-only episode data filled by Gson: id, post type, series name, season and episode numbers as
 * strings, and a backdrop.
 */
package com.star.dima.Model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * An episode post of the site's REST API as the home list shows it.
 */
public class EpisodeHomeModel implements Serializable {
    private int id;
    private String type;
    private String serie;
    private String temporada;
    private String episodio;
    /**
     * The JSON key is dt_backdrop, and the annotation maps it to this camel-case field, which Gson
     * would otherwise leave null.
     */
    @SerializedName("dt_backdrop")
    private String dtBackdrop;

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getSerie() {
        return serie;
    }

    public String getTemporada() {
        return temporada;
    }

    public String getEpisodio() {
        return episodio;
    }

    public String getDtBackdrop() {
        return dtBackdrop;
    }
}
