/*
 * Holds one notification about a movie, TV show or episode, stamped with its creation time and
 * starting unread. The type string decides which of the two content models getTitle and
 * getImageUrl read from. Because it implements Serializable, the referenced MovieModel and
 * EpisodeHomeModel must also be serializable for Java serialization to succeed.
 */
package com.star.dima.Model;

import java.io.Serializable;

public class NotificationData implements Serializable {
    private String id;
    private String type;
    private MovieModel movieModel;
    private EpisodeHomeModel episodeHomeModel;
    private long timestamp;
    /**
     * Set to false by the constructor; only setRead changes it afterwards.
     */
    private boolean isRead;



    public NotificationData(String id, String type, MovieModel movieModel, EpisodeHomeModel episodeHomeModel) {
        this.id = id;
        this.type = type;
        this.movieModel = movieModel;
        this.episodeHomeModel = episodeHomeModel;
        this.timestamp = System.currentTimeMillis(); // Initialize with the current time
        this.isRead = false;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setRead(boolean read) {
        isRead = read;
    }

    // Helper methods to get relevant data based on the content type
    public MovieModel getMovieModel() {
        return movieModel;
    }

    public EpisodeHomeModel getEpisodeModel() {
        return episodeHomeModel;
    }

    /**
     * Types "movie" and "tvshow" read the rendered title from movieModel. Any other type string is
     * treated as an episode, so series X, season 2, episode 5 gives "X S2E5".
     */
    public String getTitle() {
        if (type.equals("movie")||type.equals("tvshow")) {
            return movieModel.getTitle().getRendered();
        } else {
            return episodeHomeModel.getSerie() +" S"+episodeHomeModel.getTemporada()+"E"+episodeHomeModel.getEpisodio();
        }
    }

    /**
     * Movies use the poster and TV shows the backdrop, while every other type falls through to the
     * episode backdrop. The model matching the type must be non-null.
     */
    public String getImageUrl(){
        if(type.equals("movie")){
            return movieModel.getDt_poster();
        }else if (type.equals("tvshow")){
            return movieModel.getDt_backdrop();
        }else {
            return episodeHomeModel.getDtBackdrop();
        }
    }
}
