/*
 * Carries each field of an episode post as a plain property. Fields start at their defaults and
 * are set one at a time through the setters. Only id, type, season, episode, series, episode name
 * and backdrop can be read back. Season, episode and view count are kept as strings. Link and
 * ServerModel both implement Serializable, so serializing this object does not fail on the element
 * types of its list and map.
 */
package com.star.dima.Model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * An episode post of the site's REST API, filled field by field by
 * RepeatableFieldsServerModelDeserializer.
 */
public class EpisodeModel implements Serializable {
    /**
     * An int, so it reads 0 until setId is called.
     */
    private int id;
    private String date;
    private String dateGmt;
    private String renderedGuid;
    private String modified;
    private String modifiedGmt;
    private String slug;
    private String status;
    private String type;
    private String link;
    private String renderedTitle;
    private String renderedContent;
    /**
     * Primitive fields (this one, author and featuredMedia) read false or 0 when never set, while
     * the String fields stay null.
     */
    private boolean contentProtected;
    private int author;
    private int featuredMedia;
    private String commentStatus;
    private String template;
    private String editLock;
    private String ids;
    /**
     * Season and episode are text, so "10" sorts before "9" in a string comparison; parse them
     * before comparing as numbers.
     */
    private String temporada;
    private String episodio;
    private String serie;
    private String episode_name;
    private String airDate;
    private String editLast;
    /**
     * Each ServerModel holds a server's name, kind, language and link, as read from the post's
     * repeatable_fields.
     */
    private List<ServerModel> repeatable_fields;
    private String dtViewsCount;
    private String imagenes;
    private String dtBackdrop;
    private String thumbnailId;
    /**
     * Maps each name in the post's "_links" object to its list of Link entries.
     */
    private Map<String, List<Link>> links;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDateGmt(String dateGmt) {
        this.dateGmt = dateGmt;
    }

    public void setRenderedGuid(String renderedGuid) {
        this.renderedGuid = renderedGuid;
    }

    public void setModified(String modified) {
        this.modified = modified;
    }

    public void setModifiedGmt(String modifiedGmt) {
        this.modifiedGmt = modifiedGmt;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setRenderedTitle(String renderedTitle) {
        this.renderedTitle = renderedTitle;
    }

    public void setRenderedContent(String renderedContent) {
        this.renderedContent = renderedContent;
    }

    public void setContentProtected(boolean contentProtected) {
        this.contentProtected = contentProtected;
    }

    public void setAuthor(int author) {
        this.author = author;
    }

    public void setFeaturedMedia(int featuredMedia) {
        this.featuredMedia = featuredMedia;
    }

    public void setCommentStatus(String commentStatus) {
        this.commentStatus = commentStatus;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public void setEditLock(String editLock) {
        this.editLock = editLock;
    }

    public void setIds(String ids) {
        this.ids = ids;
    }

    public String getTemporada() {
        return temporada;
    }

    public void setTemporada(String temporada) {
        this.temporada = temporada;
    }

    public String getEpisodio() {
        return episodio;
    }

    public void setEpisodio(String episodio) {
        this.episodio = episodio;
    }

    public String getSerie() {
        return serie;
    }

    public void setSerie(String serie) {
        this.serie = serie;
    }

    public String getEpisode_name() {
        return episode_name;
    }

    public void setEpisode_name(String episode_name) {
        this.episode_name = episode_name;
    }

    public void setAirDate(String airDate) {
        this.airDate = airDate;
    }

    public void setEditLast(String editLast) {
        this.editLast = editLast;
    }

    /**
     * Keeps a reference to the caller's list rather than a copy, so later changes to that list
     * show through this object.
     */
    public void setRepeatable_fields(List<ServerModel> repeatable_fields) {
        this.repeatable_fields = repeatable_fields;
    }

    public void setDtViewsCount(String dtViewsCount) {
        this.dtViewsCount = dtViewsCount;
    }

    public void setImagenes(String imagenes) {
        this.imagenes = imagenes;
    }

    public String getDtBackdrop() {
        return dtBackdrop;
    }

    public void setDtBackdrop(String dtBackdrop) {
        this.dtBackdrop = dtBackdrop;
    }

    public void setThumbnailId(String thumbnailId) {
        this.thumbnailId = thumbnailId;
    }

    /**
     * As with the list setter, the map and its lists are shared with the caller, not copied.
     */
    public void setLinks(Map<String, List<Link>> links) {
        this.links = links;
    }

    /** One entry of the post's "_links" lists. */
    public static class Link implements Serializable {
        private String href;
    }
}
