/*
 * Turns a OneDrive share page into one direct mp4 link. The page HTML is fetched, re-serialized
 * through Jsoup and searched for its og:url meta tag. That tag's content, with the redirect path
 * switched to the download path, is returned as a single "Normal" entry with the share URL as
 * referer. A page without the tag ends in onError.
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

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class Onedrive {

        public static void fetch(String URL, DoooStream.OnTaskCompleted callback){

                String referer = URL;

                AndroidNetworking.get(URL)
                        .build()
                        .getAsString(new StringRequestListener() {
                                @Override
                                public void onResponse(String response) {

                                        Document doc = Jsoup.parse(response);

                                        try {

                                                // The regex scans Jsoup's re-serialized output, not
                                                // the raw response, so attribute quoting and spacing
                                                // follow Jsoup's formatting.
                                                String html = doc.html();

                                                List<StreamList> streamList = new ArrayList<>();

                                                // The pattern needs property to be the first
                                                // attribute after meta, written with double quotes,
                                                // and captures content up to the next quote. find
                                                // uses only the first match.
                                                Pattern pattern = Pattern.compile("<\\s*meta\\s+property=\\\"og:url\\\"\\s+content=\\\"([^\\\"]*)", Pattern.CASE_INSENSITIVE);

                                                Matcher matcher = pattern.matcher(html);

                                                if (matcher.find()) {

                                                        // "com/redir" is replaced with "com/download",
                                                        // ignoring case. Passing the result through Jsoup
                                                        // text() decodes HTML entities such as "&amp;" back
                                                        // to "&".
                                                        String mUrl = Jsoup.parse(matcher.group(1).replaceAll("(?i)com/redir", "com/download")).text();

                                                        streamList.add(new StreamList("Normal","mp4",mUrl,referer,""));

                                                        callback.onSuccess(streamList);

                                                }else {
                                                        // A page without the tag gives onError rather than
                                                        // an empty list.
                                                        callback.onError();
                                                }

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

}
