/*
 * Finds the numeric video ID in the given URL and requests the player's config JSON for that ID.
 * Each element of request.files.progressive becomes an MP4 stream named by its quality. The
 * callback gets onError when no ID is found, the request fails, a key is missing or the array is
 * empty. Otherwise onSuccess gets the list.
 */
package com.quaberen.stream.Sources;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.quaberen.stream.DoooStream;
import com.quaberen.stream.Model.StreamList;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the player's config JSON and returns each progressive (MP4) file, named by its quality.
 */
public class Vimeo {

    public static void fetch(String URL, DoooStream.OnTaskCompleted callback){

        String referer = URL;

        // The video ID is the first all-digit path segment, as in "vimeo.com/123" or
        // "player.vimeo.com/video/123".
        Matcher matcher = Pattern.compile("/(\\d+)(?=[/?#]|$)").matcher(URL);

        // Without an ID no request is made, and the callback gets onError once.
        if (!matcher.find()) {
            callback.onError();
            return;
        }

        // For "vimeo.com/123?x=1" the lookahead stops at "?", so group 1 is "123" and the config
        // of video 123 is requested.
        String reUrl = "https://player.vimeo.com/video/" + matcher.group(1) + "/config";

        AndroidNetworking.get(reUrl)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {

                            // getJSONObject and getJSONArray throw when a key is missing, and the
                            // catch below turns that into onError.
                            JSONArray progressive = response.getJSONObject("request").getJSONObject("files").getJSONArray("progressive");

                            List<StreamList> streamList = new ArrayList<>();

                            for (int i = 0; i < progressive.length(); i++) {

                                JSONObject file = progressive.getJSONObject(i);

                                streamList.add(new StreamList(file.getString("quality"), "mp4", file.getString("url"), referer, ""));

                            }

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
