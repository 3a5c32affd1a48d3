/*
 * Fetches a video's embed page and reads the quality list from its HTML. The JSON in the
 * "data-options" attribute has a "flashvars.metadata" string, which is parsed again as JSON. Its
 * "videos" array gives one MP4 entry per element. Any missing element or key throws, and the throw
 * is turned into onError().
 */
package com.quaberen.stream.Sources;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import com.quaberen.stream.DoooStream;
import com.quaberen.stream.Model.StreamList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/**
 * Reads the embed page's "data-options" attribute, whose flashvars.metadata holds the list of
 * videos, one per quality name.
 */
public class OKRU {

    public static void fetch(String URL, DoooStream.OnTaskCompleted callback){

        String referer = URL;

        // The video ID is everything after the last "/".
        String reUrl = "https://ok.ru/videoembed/" + URL.substring(URL.lastIndexOf("/") + 1);

        AndroidNetworking.get(reUrl)
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {

                        try {

                            // attr() returns the value with HTML entities already decoded.
                            Element element = Jsoup.parse(response).selectFirst("[data-options]");

                            JSONObject options = new JSONObject(element.attr("data-options"));

                            // metadata is itself a JSON document stored as a string.
                            JSONObject metadata = new JSONObject(options.getJSONObject("flashvars").getString("metadata"));

                            JSONArray videos = metadata.getJSONArray("videos");

                            List<StreamList> streamList = new ArrayList<>();

                            for (int i = 0; i < videos.length(); i++) {

                                JSONObject video = videos.getJSONObject(i);

                                // "name" is used as the quality label as given. The extension is
                                // always "mp4".
                                streamList.add(new StreamList(video.getString("name"), "mp4", video.getString("url"), referer, ""));

                            }

                            // An empty "videos" array counts as failure.
                            if (streamList.isEmpty()) {
                                callback.onError();
                            } else {
                                callback.onSuccess(streamList);
                            }

                        } catch (Exception e) {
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
