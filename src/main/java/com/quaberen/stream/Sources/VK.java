/*
 * Downloads the page at the given URL as text, collects every quoted "url<digits>" value into a
 * list of MP4 streams, and reports that list. The callback gets onError when the request fails or
 * nothing matched. Each stream carries the page URL as its referer.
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
 * Reads every "url<height>" value of the video_ext.php page as an MP4 entry named "<height>p".
 */
public class VK {

    public static void fetch(String URL, DoooStream.OnTaskCompleted callback){

        String referer = URL;

        AndroidNetworking.get(URL)
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {

                        List<StreamList> streamList = new ArrayList<>();

                        // Matches "url240":"...", "url360":"..." and so on. The values are
                        // JSON strings, so their "\/" becomes "/".
                        Matcher matcher = Pattern.compile("\"url(\\d+)\":\"([^\"]+)\"").matcher(response);

                        while (matcher.find()) {
                            // A match of "url720":"a\/b.mp4" gives group 1 = 720, so the name is
                            // "720p", and gives group 2 with \/ turned into /, so the link is
                            // "a/b.mp4". Entries keep page order, and a repeated key adds a second
                            // entry.
                            streamList.add(new StreamList(matcher.group(1) + "p", "mp4", matcher.group(2).replace("\\/", "/"), referer, ""));
                        }

                        // onSuccess is only reached with at least one entry.
                        if (streamList.isEmpty()) {
                            callback.onError();
                        } else {
                            callback.onSuccess(streamList);
                        }

                    }

                    @Override
                    public void onError(ANError anError) {
                        callback.onError();
                    }
                });

    }

}
