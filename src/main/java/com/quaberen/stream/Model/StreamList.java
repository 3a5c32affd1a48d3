package com.quaberen.stream.Model;

/**
 * One resolved stream: its quality label, file type, direct URL, the page URL to send as
 * referer and a cookie string (callers pass "" when none is needed).
 */
public class StreamList {

    private String quality, extension, url, referer, cookie;

    /**
     * Values are stored as given; none is checked, so nulls pass straight through to the getters.
     */
    public StreamList(String quality, String extension, String url, String referer, String cookie) {
        this.quality = quality;
        this.extension = extension;
        this.url = url;
        this.referer = referer;
        this.cookie = cookie;
    }

    public String getQuality() {
        return quality;
    }

    public String getExtension() {
        return extension;
    }

    public String getUrl() {
        return url;
    }

}
