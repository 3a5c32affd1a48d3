/*
 * Holds a comment's text, author fields, timestamp, like count and likedUsers list. Only id and
 * likes can be changed through setters.
 */
package com.star.dima.Model;

import java.util.ArrayList;
import java.util.List;

/**
 * A document of the "comments" collection; id is the document's id, set after reading.
 */
public class Comment {
    private String id;
    private String content;
    private String userId;
    private String userName;
    private long timestamp;
    private int likes;
    /**
     * Starts empty rather than null, so a new object's getLikedUsers can be used without a null
     * check.
     */
    private List<String> likedUsers = new ArrayList<>();

    /**
     * The empty constructor lets a document mapper create the object before filling its fields.
     */
    public Comment() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public List<String> getLikedUsers() {
        return likedUsers;
    }
}
