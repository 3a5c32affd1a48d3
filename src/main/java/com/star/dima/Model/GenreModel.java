package com.star.dima.Model;

/**
 * A genre term of the site's REST API.
 */
public class GenreModel {
    private int id;
    /**
     * name stays null when the JSON term lacks it.
     */
    private String name;

    public String getName() {
        return name;
    }
}
