package com.quaberen.stream.Sources;

import com.quaberen.stream.DoooStream;
import com.quaberen.stream.Model.StreamList;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a shared link into a direct one by asking for "dl=1". Nothing needs fetching, so no
 * request is made and the callback runs right away.
 */
public class Dropbox {

    public static void fetch(String URL, DoooStream.OnTaskCompleted callback){

        String referer = URL;

        // Any other host also ends in onError, still synchronously.
        if (!URL.contains("dropbox.com/") && !URL.contains("dropboxusercontent.com/")) {
            callback.onError();
            return;
        }

        String mUrl;

        // replace changes every "dl=0" in the URL. A link with no dl value gets "?dl=1", or
        // "&dl=1" if it already has a query.
        if (URL.contains("dl=0")) {
            mUrl = URL.replace("dl=0", "dl=1");
        } else if (URL.contains("dl=1")) {
            mUrl = URL;
        } else {
            mUrl = URL + (URL.contains("?") ? "&" : "?") + "dl=1";
        }

        List<StreamList> streamList = new ArrayList<>();
        streamList.add(new StreamList("Normal", "mp4", mUrl, referer, ""));

        callback.onSuccess(streamList);

    }

}
