/*
 * Downloads the page at the given URL as text. It returns one MP4 stream named "Normal", taken
 * from the first quoted URL of the player's sources array, with the page URL as referer. A failed
 * request or a page without that pattern ends in onError.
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

/**
 * Reads the first entry of the embed page's player "sources" array, which is a direct MP4 link.
 */
public class Vudeo {

    public static void fetch(String URL, DoooStream.OnTaskCompleted callback){

        String referer = URL;

        AndroidNetworking.get(URL)
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {

                        // Matches sources: ["<url>" and captures the first URL.
                        Matcher matcher = Pattern.compile("sources:\\s*\\[\\s*\"([^\"]+)\"").matcher(response);

                        // The pattern needs the URL to be the first element and in double quotes.
                        // Single quotes, or an object as the first entry, give no match.
                        if (matcher.find()) {

                            List<StreamList> streamList = new ArrayList<>();

                            // For sources: ["a.mp4", "b.mp4"] only a.mp4 is kept, and later
                            // entries are ignored.
                            streamList.add(new StreamList("Normal", "mp4", matcher.group(1), referer, ""));

                            callback.onSuccess(streamList);

                        } else {
                            callback.onError();
                        }

                    }

                    @Override
                    public void onError(ANError anError) {
                        callback.onError();
                    }
                });

    }

}
