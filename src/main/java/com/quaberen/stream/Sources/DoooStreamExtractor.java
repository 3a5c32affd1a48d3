/*
 * Asks the remote getStream.php endpoint to resolve a page URL for a given source type, then maps
 * its JSON array reply into StreamList entries. Each element must carry Quality, extension and
 * url, and the page URL becomes the referer of every entry.
 */
package com.quaberen.stream.Sources;

import android.net.Uri;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import com.quaberen.stream.DoooStream;
import com.quaberen.stream.Model.StreamList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class DoooStreamExtractor {

    public static void fetch(String type, String URL, String code, boolean download, DoooStream.OnTaskCompleted callback){

        String referer = URL;

        // URL and code are encoded, so an "&" or "#" inside URL stays part of its value. The "dl=1"
        // parameter is added only when download is true.
        String reUrl = "https://cloud.vendor.example/api/streamapi/getStream.php?type="+type+"&url="+Uri.encode(URL)+"&code="+Uri.encode(code)+(download ? "&dl=1" : "");

        AndroidNetworking.get(reUrl)
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {

                        List<StreamList> streamList = new ArrayList<>();

                        try {

                            // A reply that is not a JSON array throws JSONException here and ends
                            // in onError.
                            JSONArray jsonArray = new JSONArray(response);

                            // A missing key in any element throws, so one bad element discards the
                            // whole reply and onError is reported instead of a partial list. An
                            // empty array gives onSuccess with an empty list.
                            for (int i = 0; i < jsonArray.length(); i++) {

                                String Quality = jsonArray.getJSONObject(i).getString("Quality");
                                String extension = jsonArray.getJSONObject(i).getString("extension");
                                String stream_url = jsonArray.getJSONObject(i).getString("url");

                                streamList.add(new StreamList(Quality,extension,stream_url,referer,""));

                            }

                            callback.onSuccess(streamList);

                        } catch (JSONException e) {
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
