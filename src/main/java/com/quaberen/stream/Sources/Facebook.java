/*
 * Fetches a page once and searches its HTML text for two JSON-encoded video links. Each link that
 * is found is decoded and added, HD before SD, with the page URL as referer. No links, a failed
 * request or a value that fails to parse all end in callback.onError().
 */
package com.quaberen.stream.Sources;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import com.quaberen.stream.DoooStream;
import com.quaberen.stream.Model.StreamList;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONTokener;

/**
 * Reads the page's "browser_native_hd_url" and "browser_native_sd_url" values as HD and SD MP4
 * entries.
 */
public class Facebook {

    public static void fetch(String URL, DoooStream.OnTaskCompleted callback){

        String referer = URL;

        AndroidNetworking.get(URL)
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {

                        List<StreamList> streamList = new ArrayList<>();

                        try {

                            // HD is looked up first, so when both links exist the HD entry comes
                            // first in the list.
                            addEntry(streamList, response, "HD", "browser_native_hd_url", referer);
                            addEntry(streamList, response, "SD", "browser_native_sd_url", referer);

                        } catch (Exception e) {
                            // A value that cannot be read back as a string throws here. That drops
                            // both entries, even one that was already added.
                            callback.onError();
                            return;
                        }

                        // This branch is taken when neither key is on the page.
                        if (streamList.isEmpty()) {
                            callback.onError();
                        } else {
                            callback.onSuccess(streamList);
                        }

                    }

                    @Override
                    public void onError(ANError anError) {
                        callback.onError();
                    }
                });

    }

    /**
     * The value is a JSON string literal, so it is read back with JSONTokener, which undoes "\/"
     * and unicode escapes. A missing key (or a null value) adds nothing.
     */
    private static void addEntry(List<StreamList> streamList, String html, String quality, String key, String referer) throws Exception {

        // The key must be followed directly by a colon, with no space. The group takes a quoted
        // literal in which a backslash and the character after it count as one unit, so escaped
        // quotes stay inside. A null value does not start with a quote, so it does not match. For
        // example, "browser_native_hd_url":"https:\/\/v\/a.mp4" captures the quoted part.
        Matcher matcher = Pattern.compile("\"" + key + "\":(\"(?:[^\"\\\\]|\\\\.)*\")").matcher(html);

        if (matcher.find()) {
            String url = (String) new JSONTokener(matcher.group(1)).nextValue();
            streamList.add(new StreamList(quality, "mp4", url, referer, ""));
        }

    }

}
