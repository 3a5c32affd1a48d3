/*
 * Resolves a GogoAnime page through getStream.php with type gogoStream and builds one list from
 * the returned array. Plain entries are added directly with the referer the server supplied.
 * Entries whose extension is "StreamSB" are resolved further through StreamSB.fetch, and their
 * first result is added when it arrives. A counter in a one-element array is shared by the loop
 * and all StreamSB callbacks and decides which of them delivers the list, or whether an error is
 * reported in its place.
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

public class GogoAnime {

        public static void fetch(String URL, String code, DoooStream.OnTaskCompleted callback){

                String referer = URL;
                // URL and code are encoded, the same as in DoooStreamExtractor.
                String reUrl = "https://cloud.vendor.example/api/streamapi/getStream.php?type=gogoStream&url="+Uri.encode(URL)+"&code="+Uri.encode(code);

                AndroidNetworking.get(reUrl)
                        .build()
                        .getAsString(new StringRequestListener() {
                                @Override
                                public void onResponse(String response) {

                                        List<StreamList> streamList = new ArrayList<>();
                                        // StreamSB lookups still out, plus one for the loop. The list
                                        // is delivered when this reaches 0; an error sets it to -1, so
                                        // nothing follows that onError.
                                        int[] pending = {1};

                                        try {

                                                JSONArray jsonArray = new JSONArray(response);

                                                // Worked example with three elements, two of them
                                                // StreamSB: the counter goes 1 to 2 to 3 during the
                                                // loop and drops to 2 after it. The first lookup
                                                // brings it to 1, and the second brings it to 0 and
                                                // delivers the list.
                                                for (int i = 0; i < jsonArray.length(); i++) {

                                                        String Quality = jsonArray.getJSONObject(i).getString("Quality");
                                                        String extension = jsonArray.getJSONObject(i).getString("extension");
                                                        String stream_url = jsonArray.getJSONObject(i).getString("url");
                                                        // Every element, StreamSB or not, must carry a
                                                        // referer key; a single missing one throws and the
                                                        // whole reply ends in onError.
                                                        String streamReferer = jsonArray.getJSONObject(i).getString("referer");

                                                        // The url of a StreamSB element is a page still to
                                                        // resolve, not a stream, so it is passed with the
                                                        // caller's code to StreamSB.fetch instead of being
                                                        // added.
                                                        if (extension.equals("StreamSB")){

                                                                // Raised before fetch starts, so the callback's
                                                                // decrement always has a matching increment even if
                                                                // the callback runs before fetch returns.
                                                                pending[0]++;
                                                                StreamSB.fetch(stream_url, code, new DoooStream.OnTaskCompleted() {
                                                                        @Override
                                                                        public void onSuccess(List<StreamList> streamList1) {

                                                                                // Only the first StreamSB result is used; an empty
                                                                                // result adds nothing. The entry takes the original
                                                                                // page URL as its referer, not streamReferer.
                                                                                if (!streamList1.isEmpty()) {
                                                                                        streamList.add(new StreamList(streamList1.get(0).getQuality(),streamList1.get(0).getExtension(),streamList1.get(0).getUrl(),referer,""));
                                                                                }

                                                                                // If another lookup has already failed, the counter
                                                                                // is negative, so this decrement never reaches zero
                                                                                // and no success follows the error.
                                                                                if (--pending[0] == 0) {
                                                                                        callback.onSuccess(streamList);
                                                                                }

                                                                        }

                                                                        @Override
                                                                        public void onError() {

                                                                                // One failed lookup drops the entries already
                                                                                // gathered and reports onError for the whole page.
                                                                                if (pending[0] > 0) {
                                                                                        pending[0] = -1;
                                                                                        callback.onError();
                                                                                }

                                                                        }
                                                                });
                                                        }
                                                        else {

                                                                // StreamSB results are added as each lookup returns,
                                                                // so their position in the list follows arrival
                                                                // order, not array order.
                                                                streamList.add(new StreamList(Quality,extension,stream_url,streamReferer,""));

                                                        }

                                                }

                                                // The list is delivered here only when no StreamSB
                                                // lookup is still out; otherwise the last one to
                                                // arrive delivers it.
                                                if (--pending[0] == 0) {
                                                        callback.onSuccess(streamList);
                                                }


                                        } catch (JSONException e) {
                                                // Setting -1 also silences lookups started before
                                                // the parse failed: their later successes push the
                                                // count further below zero, and their errors fail
                                                // the > 0 test.
                                                pending[0] = -1;
                                                callback.onError();
                                        }

                                }

                                @Override
                                public void onError(ANError anError) {
                                        // A failed first request reports onError before any
                                        // StreamSB lookup has been started.
                                        callback.onError();
                                }
                        });

        }


}
