/*
 * Resolves a Dailymotion page URL to HLS links. It requests the player metadata JSON for the video
 * ID taken from the URL, then turns each entry of qualities.auto into an m3u8 StreamList that uses
 * the page URL as referer.
 */
package com.quaberen.stream.Sources;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.quaberen.stream.DoooStream;
import com.quaberen.stream.Model.StreamList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Dailymotion {


    public static void fetch(String URL, DoooStream.OnTaskCompleted callback){

        String referer = URL;
        String reUrl = "https://www.dailymotion.com/player/metadata/video/" + getMediaID(URL);

        AndroidNetworking.get(reUrl)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {

                            // A missing "qualities" or "auto" key throws, which is caught below
                            // and reported as onError. An empty array gives onSuccess with an
                            // empty list.
                            JSONArray autoQualities = response.getJSONObject("qualities").getJSONArray("auto");

                            List<StreamList> streamList = new ArrayList<>();

                            for (int i = 0; i < autoQualities.length(); i++) {

                                String url = autoQualities.getJSONObject(i).getString("url");

                                streamList.add(new StreamList("Default", "m3u8", url, referer, ""));

                            }

                            callback.onSuccess(streamList);

                        }catch (Exception e) {
                            callback.onError();
                        }

                    }

                    @Override
                    public void onError(ANError anError) {
                        callback.onError();
                    }
                });


    }



    /**
     * Takes everything after the last "/", so ".../video/x7tgad0" gives "x7tgad0". A trailing
     * slash yields "", and a URL with no "/" is returned whole because lastIndexOf gives -1.
     */
    private static String getMediaID(String url) {
        return url.substring(url.lastIndexOf("/")+1);
    }

}
