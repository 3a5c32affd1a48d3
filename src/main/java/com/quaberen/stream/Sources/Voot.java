/*
 * Takes the last path segment of the URL as the asset ID and asks the asset-details endpoint for
 * it. It then builds one HLS stream named "Default" from the first result's entryId. A request
 * failure or a missing result, index or key ends in onError.
 */
package com.quaberen.stream.Sources;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.quaberen.stream.DoooStream;
import com.quaberen.stream.Model.StreamList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Looks up the asset's Kaltura entry ID and returns that entry's HLS manifest.
 */
public class Voot {

    public static void fetch(String URL, DoooStream.OnTaskCompleted callback){

        String referer = URL;

        // The asset ID is everything after the last "/".
        String reUrl = "https://psapi.voot.com/jio/voot/v1/voot-web/content/query/asset-details?ids=include:" + URL.substring(URL.lastIndexOf("/") + 1) + "&responseType=common";

        AndroidNetworking.get(reUrl)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {

                            // Only the first result is used. An empty "result" array makes
                            // getJSONObject(0) throw, and the catch reports onError.
                            String entryId = response.getJSONArray("result").getJSONObject(0).getString("entryId");

                            // The manifest URL is built from entryId alone, with no second
                            // request, so whether that entry exists is not checked here.
                            String mUrl = "https://cdnapisec.kaltura.com/p/1982551/playManifest/pt/https/f/applehttp/t/web/e/" + entryId;

                            List<StreamList> streamList = new ArrayList<>();

                            streamList.add(new StreamList("Default", "m3u8", mUrl, referer, ""));

                            callback.onSuccess(streamList);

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
