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
 * Reads the page's 'hls' and 'mp4' values. A download takes the MP4 link, otherwise the HLS
 * playlist is returned.
 */
public class Voesx {

    public static void fetch(String URL, boolean download, DoooStream.OnTaskCompleted callback){

        // The page URL is the referer.
        String referer = URL;

        AndroidNetworking.get(URL)
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {

                        // Only the wanted key is looked for, so a page without it fails even if the
                        // other key is present.
                        String key = download ? "mp4" : "hls";

                        // Only single-quoted values match, so a value in double quotes is not
                        // found. Only the first match is used.
                        Matcher matcher = Pattern.compile("'" + key + "'\\s*:\\s*'([^']+)'").matcher(response);

                        if (matcher.find()) {

                            List<StreamList> streamList = new ArrayList<>();

                            // The type follows the same flag: "mp4" for a download, "m3u8" for the
                            // HLS playlist.
                            streamList.add(new StreamList("Normal", download ? "mp4" : "m3u8", matcher.group(1), referer, ""));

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
