/*
 * Resolves the MP4 variants of a post from its status ID. It computes the token locally, the same
 * way the page's JavaScript does, and makes one GET to the public syndication endpoint. It
 * collects every "video/mp4" variant of every media item, labelled by the size found in its path.
 * The call fails with onError() when there is no ID, the request fails, the JSON lacks a key or no
 * MP4 variant turns up.
 */
package com.quaberen.stream.Sources;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.quaberen.stream.DoooStream;
import com.quaberen.stream.Model.StreamList;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the tweet from the public syndication endpoint and returns every "video/mp4" variant of
 * its media.
 */
public class Twitter {

    /**
     * Base-36 digits in lower case, as JavaScript's toString(36) writes them.
     */
    private static final String DIGITS = "0123456789abcdefghijklmnopqrstuvwxyz";

    public static void fetch(String URL, DoooStream.OnTaskCompleted callback){

        String referer = URL;

        // The first "/status/<digits>" in the URL is used. For example, ".../user/status/123?s=20"
        // gives id "123".
        Matcher matcher = Pattern.compile("/status/(\\d+)").matcher(URL);

        if (!matcher.find()) {
            callback.onError();
            return;
        }

        String id = matcher.group(1);

        // The id is only digits and the token is only base-36 digits, so neither needs URL
        // encoding.
        String reUrl = "https://cdn.syndication.twimg.com/tweet-result?id=" + id + "&token=" + getToken(id);

        AndroidNetworking.get(reUrl)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {

                            // A post without media has no "mediaDetails" key. getJSONArray then
                            // throws, and the catch reports onError().
                            JSONArray mediaDetails = response.getJSONArray("mediaDetails");

                            List<StreamList> streamList = new ArrayList<>();

                            for (int i = 0; i < mediaDetails.length(); i++) {

                                // Photos have no video_info and are skipped.
                                JSONObject videoInfo = mediaDetails.getJSONObject(i).optJSONObject("video_info");

                                if (videoInfo == null) continue;

                                JSONArray variants = videoInfo.getJSONArray("variants");

                                for (int j = 0; j < variants.length(); j++) {

                                    JSONObject variant = variants.getJSONObject(j);

                                    // Variants of any other content type are skipped.
                                    if (variant.getString("content_type").equals("video/mp4")) {

                                        String url = variant.getString("url");

                                        // The size appears in the path, as in ".../vid/1280x720/...".
                                        Matcher size = Pattern.compile("/(\\d+x\\d+)/").matcher(url);

                                        // If no size is found in the path, the label falls back to
                                        // "Normal".
                                        streamList.add(new StreamList(size.find() ? size.group(1) : "Normal", "mp4", url, referer, ""));

                                    }

                                }

                            }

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


    /**
     * The same value as the JavaScript expression
     * ((Number(id) / 1e15) * Math.PI).toString(36).replace(/(0+|\.)/g, '').
     */
    private static String getToken(String id) {
        // parseDouble rounds ids beyond 2^53 to the nearest double, as JavaScript's Number(id)
        // does, so both compute the same value. Every zero and the dot are then removed, so a
        // result such as "20.0b4" would become "2b4".
        return toBase36(Double.parseDouble(id) / 1e15 * Math.PI).replaceAll("(0+|\\.)", "");
    }

    /**
     * Writes a positive number in base 36 the way JavaScript's Number.toString(36) does: fraction
     * digits are produced only until they are enough to tell the number apart from its
     * neighbouring doubles, and the last digit is rounded.
     */
    private static String toBase36(double value) {

        // The integer and fraction parts are written separately, the integer part in the loop at
        // the end.
        double integer = Math.floor(value);
        double fraction = value - integer;
        // Half the distance to the next double, at least the smallest double.
        double delta = Math.max(Double.MIN_VALUE, 0.5 * (Math.nextUp(value) - value));

        StringBuilder fractionDigits = new StringBuilder();

        // A fraction smaller than delta cannot be told apart from zero, so no fraction digits are
        // written. For example, 5.0 prints as "5".
        if (fraction >= delta) {
            do {
                // Each pass moves the next base-36 digit into the integer part. delta is scaled
                // the same way, so it keeps marking the precision limit at the current digit.
                fraction *= 36;
                delta *= 36;
                int digit = (int) fraction;
                fractionDigits.append(DIGITS.charAt(digit));
                fraction -= digit;
                // The last digit is rounded up when the remainder is over one half, or exactly one
                // half after an odd digit. It also requires that the rounded-up value still lies
                // within delta of the true number. After rounding, digit generation stops.
                if ((fraction > 0.5 || (fraction == 0.5 && (digit & 1) == 1)) && fraction + delta > 1) {
                    // Round up, carrying into earlier digits and finally into the integer part.
                    while (true) {
                        // An index below zero means every fraction digit has carried over, so the
                        // carry moves into the integer part.
                        int last = fractionDigits.length() - 1;
                        if (last < 0) {
                            integer += 1;
                            break;
                        }
                        int d = DIGITS.indexOf(fractionDigits.charAt(last));
                        fractionDigits.setLength(last);
                        // A "z" (35) cannot go higher, so it is dropped and the carry moves one
                        // place left. For example, "1zz" rounds to "2", and the dropped digits are
                        // not replaced by zeros.
                        if (d + 1 < 36) {
                            fractionDigits.append(DIGITS.charAt(d + 1));
                            break;
                        }
                    }
                    break;
                }
            } while (fraction >= delta);
        }

        StringBuilder result = new StringBuilder();
        // The integer part is small here: the id divided by 1e15, times π.
        long whole = (long) integer;
        do {
            // Digits come out least significant first and are inserted at the front. The do-while
            // makes an integer part of 0 print as "0".
            result.insert(0, DIGITS.charAt((int) (whole % 36)));
            whole /= 36;
        } while (whole > 0);

        // The dot is written only when there are fraction digits.
        if (fractionDigits.length() > 0) {
            result.append('.').append(fractionDigits);
        }

        return result.toString();
    }

}
