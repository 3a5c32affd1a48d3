/*
 * Serializable holder of public fields describing one video download, with no behaviour of its
 * own.
 */
package com.star.dima.downloadmm;

import java.io.Serializable;

public class DownloadVideo implements Serializable {
    public String link;
    public String name;
    public String type;
    public String size;
    public String page;
    public String website;
    public boolean chunked;
}
