/*
 * Resolves a Google Drive link in two requests. The first asks getStream.php for the link, using
 * the caller's type and code. Its raw text reply is passed through HelperUtils.toBase64 and posted
 * to the caller's api_url under /android/gdSources, with api_key in the x-api-key header. That
 * second reply is a JSON object keyed by quality. Each of the keys 360, 480, 720 and 1080 that is
 * present becomes an mp4 entry whose URL points at api_url's /android/gdstream route, with the
 * entry's key and file as two encoded path segments.
 */
package com.quaberen.stream.Sources;

import android.net.Uri;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import com.quaberen.stream.DoooStream;
import com.quaberen.stream.Model.StreamList;
import com.quaberen.stream.Utils.HelperUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleDrive {

    public static void fetch(String type, String url, String code, String api_url, String api_key, boolean download, DoooStream.OnTaskCompleted onTaskCompleted){

        // url and code are encoded into the query. "dl=1" is added only when download is true.
        String reUrl = "https://cloud.vendor.example/api/streamapi/getStream.php?type="+type+"&url="+Uri.encode(url)+"&code="+Uri.encode(code)+(download ? "&dl=1" : "");

        // A failure of this first request reports onError without ever contacting api_url.
        AndroidNetworking.get(reUrl)
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {

                        // The first reply is forwarded whole, without parsing, so its format is
                        // handled by the api_url service.
                        AndroidNetworking.post(api_url + "/android/gdSources")
                                .addHeaders("x-api-key", api_key)
                                .addBodyParameter("url", HelperUtils.toBase64(response))
                                .build()
                                .getAsString(new StringRequestListener() {
                                    @Override
                                    public void onResponse(String response) {

                                        List<StreamList> streamList = new ArrayList<>();

                                        JSONObject json;

                                        try {

                                            json = new JSONObject(response);

                                            // The four quality blocks are checked in ascending
                                            // order, so the list runs 360, 480, 720, 1080 with
                                            // absent keys skipped. A reply with none of these keys
                                            // gives onSuccess with an empty list.
                                            if (json.has("360")) {
                                                // getJSONObject and getString sit outside the inner
                                                // try. A quality that is present but not an object,
                                                // or that lacks file, key or name, therefore throws
                                                // to the outer catch, and the whole result becomes
                                                // onError.
                                                JSONObject quality360 = json.getJSONObject("360");
                                                String file360 = quality360.getString("file");
                                                String key360 = quality360.getString("key");
                                                String quality360Name = quality360.getString("name");

                                                // Only the URL building is guarded here: if it
                                                // throws, this quality is skipped silently and the
                                                // others are still delivered.
                                                try {

                                                    String streamURL360 = api_url + "/android/gdstream/" + URLEncoder.encode(HelperUtils.toBase64(key360), "UTF-8") + "/" + URLEncoder.encode(HelperUtils.toBase64(file360), "UTF-8");

                                                    // The label comes from the server's name field
                                                    // rather than the JSON key, and the referer is left
                                                    // empty.
                                                    streamList.add(new StreamList(quality360Name,"mp4",streamURL360,"",""));

                                                } catch (Exception e) {
                                                }
                                            }

                                            if (json.has("480")) {
                                                JSONObject quality480 = json.getJSONObject("480");
                                                String file480 = quality480.getString("file");
                                                String key480 = quality480.getString("key");
                                                String quality480Name = quality480.getString("name");

                                                try {

                                                    String streamURL480 = api_url + "/android/gdstream/" + URLEncoder.encode(HelperUtils.toBase64(key480), "UTF-8") + "/" + URLEncoder.encode(HelperUtils.toBase64(file480), "UTF-8");

                                                    streamList.add(new StreamList(quality480Name,"mp4",streamURL480,"",""));

                                                } catch (Exception e) {
                                                }

                                            }

                                            if (json.has("720")) {
                                                JSONObject quality720 = json.getJSONObject("720");
                                                String file720 = quality720.getString("file");
                                                String key720 = quality720.getString("key");
                                                String quality720Name = quality720.getString("name");

                                                try {

                                                    String streamURL720 = api_url + "/android/gdstream/" + URLEncoder.encode(HelperUtils.toBase64(key720), "UTF-8") + "/" + URLEncoder.encode(HelperUtils.toBase64(file720), "UTF-8");

                                                    streamList.add(new StreamList(quality720Name,"mp4",streamURL720,"",""));

                                                } catch (Exception e) {
                                                }
                                            }

                                            if (json.has("1080")) {
                                                JSONObject quality1080 = json.getJSONObject("1080");
                                                String file1080 = quality1080.getString("file");
                                                String key1080 = quality1080.getString("key");
                                                String quality1080Name = quality1080.getString("name");

                                                try {

                                                    String streamURL1080 = api_url + "/android/gdstream/" + URLEncoder.encode(HelperUtils.toBase64(key1080), "UTF-8") + "/" + URLEncoder.encode(HelperUtils.toBase64(file1080), "UTF-8");

                                                    streamList.add(new StreamList(quality1080Name,"mp4",streamURL1080,"",""));

                                                } catch (Exception e) {
                                                }
                                            }

                                            // Reached only when every present quality parsed;
                                            // entries whose URL building failed are simply absent
                                            // from the list.
                                            onTaskCompleted.onSuccess(streamList);

                                        } catch (JSONException e) {
                                            onTaskCompleted.onError();
                                        }

                                    }

                                    // A failed POST to api_url ends the same way as a failed first
                                    // request.
                                    @Override
                                    public void onError(ANError anError) {
                                        onTaskCompleted.onError();
                                    }
                                });

                    }

                    @Override
                    public void onError(ANError anError) {
                        onTaskCompleted.onError();
                    }
                });

    }


}
