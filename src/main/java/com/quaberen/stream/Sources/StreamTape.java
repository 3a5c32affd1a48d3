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
 * Rebuilds the link the page writes into its "robotlink" element from two string pieces, the
 * second of which is cut with substring(N).
 */
public class StreamTape {

    public static void fetch(String URL, DoooStream.OnTaskCompleted callback){

        String referer = URL;

        AndroidNetworking.get(URL)
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {

                        // Captures '<part1>', ('<part2>') and N from
                        // getElementById('robotlink').innerHTML = '<part1>'+ ('<part2>').substring(N)
                        Matcher matcher = Pattern.compile("getElementById\\('robotlink'\\)\\.innerHTML\\s*=\\s*'([^']*)'\\s*\\+\\s*\\('([^']*)'\\)\\.substring\\((\\d+)\\)").matcher(response);

                        try {

                            if (matcher.find()) {

                                // part1 starts with "//", so only the scheme is added in front.
                                String mUrl = "https:" + matcher.group(1) + matcher.group(2).substring(Integer.parseInt(matcher.group(3))) + "&stream=1";

                                List<StreamList> streamList = new ArrayList<>();

                                streamList.add(new StreamList("Normal", "mp4", mUrl, referer, ""));

                                callback.onSuccess(streamList);

                            } else {
                                callback.onError();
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
