/*
 * Resolves a direct MP4 link from an embed page using two chained GET requests. The first reads
 * the page and takes a "/pass_md5/" path and a token from it. The second fetches that path on the
 * same host, with the page as Referer, and gets back a link prefix. The link is then finished with
 * ten random characters, the token and the current time. Every failure along the way ends in
 * callback.onError(), and success delivers a single-entry list.
 */
package com.quaberen.stream.Sources;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import com.quaberen.stream.DoooStream;
import com.quaberen.stream.Model.StreamList;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the embed page's "/pass_md5/" path and token, asks that path for the link prefix and
 * completes the link the way the page's makePlay does.
 */
public class DoodStream {

    /**
     * The 62 symbols from which the random part of the link is drawn.
     */
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    public static void fetch(String URL, DoooStream.OnTaskCompleted callback){

        String referer = URL;

        // The "/pass_md5/" path is relative to the host of the embed page.
        String host = URL.replaceAll("^(https?://[^/]+).*$", "$1");

        AndroidNetworking.get(URL)
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {

                        // The path runs until an apostrophe, a quote or whitespace. Only the first
                        // match is used, so "'/pass_md5/a/b'" gives "/pass_md5/a/b".
                        Matcher passMd5 = Pattern.compile("/pass_md5/[^'\"\\s]+").matcher(response);
                        // "&expiry=" must follow the value, so any "?token=" without an expiry is
                        // passed over. The value stops at "&", a quote or whitespace.
                        Matcher token = Pattern.compile("\\?token=([^&'\"\\s]+)&expiry=").matcher(response);

                        // The check short-circuits: when the path is missing, the token is not
                        // searched for at all.
                        if (!passMd5.find() || !token.find()) {
                            callback.onError();
                            return;
                        }

                        String tokenValue = token.group(1);

                        // The page itself is sent as Referer; without it the prefix is refused.
                        AndroidNetworking.get(host + passMd5.group())
                                .addHeaders("Referer", URL)
                                .build()
                                .getAsString(new StringRequestListener() {
                                    @Override
                                    public void onResponse(String prefix) {

                                        // A null body, or one that does not begin with "http" once
                                        // trimmed (such as an error text), counts as failure.
                                        // Trimming also drops a trailing newline from the prefix.
                                        if (prefix == null || !prefix.trim().startsWith("http")) {
                                            callback.onError();
                                            return;
                                        }

                                        // Ten random letters or digits, then the token and the
                                        // current time in milliseconds.
                                        StringBuilder mUrl = new StringBuilder(prefix.trim());
                                        Random random = new Random();
                                        for (int i = 0; i < 10; i++) {
                                            // nextInt(62) gives an index from 0 to 61, so each
                                            // appended character is a letter or a digit.
                                            mUrl.append(CHARS.charAt(random.nextInt(CHARS.length())));
                                        }
                                        mUrl.append("?token=").append(tokenValue).append("&expiry=").append(System.currentTimeMillis());

                                        List<StreamList> streamList = new ArrayList<>();

                                        // There is exactly one entry, with the fixed quality
                                        // "Normal" and the embed page as referer.
                                        streamList.add(new StreamList("Normal", "mp4", mUrl.toString(), referer, ""));

                                        callback.onSuccess(streamList);

                                    }

                                    @Override
                                    public void onError(ANError anError) {
                                        callback.onError();
                                    }
                                });

                    }

                    @Override
                    public void onError(ANError anError) {
                        callback.onError();
                    }
                });

    }

}
