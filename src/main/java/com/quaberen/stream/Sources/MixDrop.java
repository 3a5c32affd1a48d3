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
 * Unpacks the embed page's packed player script and reads the MDCore.wurl link it sets.
 */
public class MixDrop {

    /**
     * The packer's digit order: 10 is 'a', 36 is 'A'.
     */
    private static final String DIGITS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    public static void fetch(String URL, DoooStream.OnTaskCompleted callback){

        String referer = URL;

        AndroidNetworking.get(URL)
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {

                        // Captures payload, radix and keyword list of
                        // }('<payload>',<radix>,<count>,'<k1|k2|...>'.split('|')
                        Matcher packed = Pattern.compile("\\}\\('(.*)',\\s*(\\d+),\\s*(\\d+),\\s*'([^']*)'\\.split\\('\\|'\\)", Pattern.DOTALL).matcher(response);

                        if (!packed.find()) {
                            callback.onError();
                            return;
                        }

                        // JavaScript escapes of quote and backslash are undone first. A limit of
                        // -1 keeps trailing empty keywords, so indexes stay aligned with the list.
                        String script = unpack(packed.group(1).replace("\\'", "'").replace("\\\\", "\\"), Integer.parseInt(packed.group(2)), packed.group(4).split("\\|", -1));

                        Matcher wurl = Pattern.compile("MDCore\\.wurl\\s*=\\s*\"([^\"]+)\"").matcher(script);

                        if (wurl.find()) {

                            // A scheme-relative link gets "https:" in front.
                            String mUrl = wurl.group(1).startsWith("//") ? "https:" + wurl.group(1) : wurl.group(1);

                            List<StreamList> streamList = new ArrayList<>();

                            streamList.add(new StreamList("Normal", "mp4", mUrl, referer, ""));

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


    /**
     * Every word of payload is a number in base radix indexing keywords. It is replaced by that
     * keyword unless the keyword is empty, in which case the word stays as it is.
     */
    private static String unpack(String payload, int radix, String[] keywords) {

        // \w also matches "_", which decode rejects, so such words stay as they are.
        Matcher word = Pattern.compile("\\b\\w+\\b").matcher(payload);

        StringBuffer script = new StringBuffer();

        while (word.find()) {

            int index = decode(word.group(), radix);

            // For example, with radix 62 the word "1a" is 1*62+10 = 72, so it becomes
            // keywords[72].
            String replacement = index >= 0 && index < keywords.length && !keywords[index].isEmpty() ? keywords[index] : word.group();

            // quoteReplacement makes "$" or "\" in a keyword come out literally.
            word.appendReplacement(script, Matcher.quoteReplacement(replacement));

        }

        word.appendTail(script);

        return script.toString();
    }

    /**
     * Reads word in base radix with the packer's digits 0-9, a-z, A-Z. Returns -1 when word is not
     * such a number.
     */
    private static int decode(String word, int radix) {

        // A long lets overflow past int be seen before the cast.
        long value = 0;

        for (char c : word.toCharArray()) {
            int digit = DIGITS.indexOf(c);
            // For example, with radix 36 the digit 'A' (36) makes the word not a number.
            if (digit < 0 || digit >= radix) return -1;
            value = value * radix + digit;
            // Checked after every digit, so the long itself can never overflow.
            if (value > Integer.MAX_VALUE) return -1;
        }

        return (int) value;
    }

}
