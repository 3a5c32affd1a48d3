/*
 * Gets every stream of a hosted video with one POST to that host's source API. The video ID comes
 * from the last segment of the link. The JSON answer's "data" array becomes one entry per element.
 * If the answer has success false, lacks a field or has an empty array, the caller gets onError().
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

/**
 * POSTs to the host's "/api/source/<id>" API and returns each "data" entry, named by its label.
 */
public class Fembed {

    public static void fetch(String URL, DoooStream.OnTaskCompleted callback){

        String referer = URL;

        // The ID is everything after the last "/" of a ".../v/<id>" or ".../f/<id>" link. The API
        // lives on the same host as the link.
        String host = URL.replaceAll("^(https?://[^/]+).*$", "$1");
        String reUrl = host + "/api/source/" + URL.substring(URL.lastIndexOf("/") + 1);

        // The form body sends "r" as an empty value and "d" as the host without its scheme, such
        // as "fembed.example".
        AndroidNetworking.post(reUrl)
                .addBodyParameter("r", "")
                .addBodyParameter("d", host.replaceAll("^https?://", ""))
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {

                            // getBoolean throws when "success" is missing or not a boolean. The
                            // catch below turns that into onError().
                            if (!response.getBoolean("success")) {
                                callback.onError();
                                return;
                            }

                            JSONArray data = response.getJSONArray("data");

                            List<StreamList> streamList = new ArrayList<>();

                            for (int i = 0; i < data.length(); i++) {

                                JSONObject source = data.getJSONObject(i);

                                // "label" becomes the quality and "type" the extension. If any of
                                // the three fields is missing, the throw discards the whole list.
                                streamList.add(new StreamList(source.getString("label"), source.getString("type"), source.getString("file"), referer, ""));

                            }

                            // This branch is taken when success is true but "data" is empty.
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
