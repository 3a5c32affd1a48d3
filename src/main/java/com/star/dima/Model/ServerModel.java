package com.star.dima.Model;

import java.io.Serializable;

/**
 * One entry of a post's "repeatable_fields": a server's name, kind ("iframe" or a direct link),
 * language and link.
 */
public class ServerModel implements Serializable {
    private String name;
    /**
     * The names must match the JSON keys name, select, idioma and url, since Serverpages fills
     * these fields by name. idioma has no getter.
     */
    private String select;
    private String idioma;
    private String url;

    public ServerModel(String name, String select, String idioma, String url) {
        this.name = name;
        this.select = select;
        this.idioma = idioma;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getSelect() {
        return select;
    }

    public String getUrl() {
        return url;
    }
}
