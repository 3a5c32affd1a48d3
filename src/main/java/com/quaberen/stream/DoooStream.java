/*
 * Resolves a page URL into playable stream links by routing it, by a type name, to one per-host
 * source. The constructor stores the context and the three strings, initializes AndroidNetworking
 * with the context, and then hands itself, code and the OnInitialize callback to
 * HelperUtils.verify. find compares the type with a fixed set of names and calls the matching
 * source's static fetch. code, api_url and api_key are passed on only to the sources that take
 * them, and results come back through OnTaskCompleted.
 */
package com.quaberen.stream;

import android.content.Context;

import com.androidnetworking.AndroidNetworking;
import com.quaberen.stream.Model.StreamList;
import com.quaberen.stream.Sources.Dailymotion;
import com.quaberen.stream.Sources.DoodStream;
import com.quaberen.stream.Sources.DoooStreamExtractor;
import com.quaberen.stream.Sources.Dropbox;
import com.quaberen.stream.Sources.Facebook;
import com.quaberen.stream.Sources.Fembed;
import com.quaberen.stream.Sources.GogoAnime;
import com.quaberen.stream.Sources.GoogleDrive;
import com.quaberen.stream.Sources.MediaShore;
import com.quaberen.stream.Sources.MixDrop;
import com.quaberen.stream.Sources.OKRU;
import com.quaberen.stream.Sources.Onedrive;
import com.quaberen.stream.Sources.StreamSB;
import com.quaberen.stream.Sources.StreamTape;
import com.quaberen.stream.Sources.Twitter;
import com.quaberen.stream.Sources.VK;
import com.quaberen.stream.Sources.Vidtube;
import com.quaberen.stream.Sources.Vimeo;
import com.quaberen.stream.Sources.Voesx;
import com.quaberen.stream.Sources.Voot;
import com.quaberen.stream.Sources.Vudeo;
import com.quaberen.stream.Utils.HelperUtils;

import java.util.List;

public class DoooStream {

    /**
     * code is forwarded to several sources as a query value; api_url and api_key are read only by
     * the GoogleDrive branch of find.
     */
    private String code,api_url,api_key;
    private Context context;

    public DoooStream(Context activityContext, String code, String api_url, String api_key, OnInitialize callback){

        this.context = activityContext;
        this.code = code;
        this.api_url = api_url;
        this.api_key = api_key;

        // AndroidNetworking has to be initialized before any source issues a request through it,
        // so it is done here, ahead of verify and any call to find.
        AndroidNetworking.initialize(activityContext);

        HelperUtils.verify(this, code, callback);
    }


    /**
     * type is matched with case-sensitive equals, so only "OKru" and "vidtube" reach those two
     * sources, and "okru" or "Vidtube" fall to onError. A null type throws NullPointerException
     * instead of reaching onError. The download flag reaches only Voesx, GoogleDrive, the
     * YoutubeLive and Yandex branches, and Vidtube.
     */
    public void find(String type, String URL,boolean download, OnTaskCompleted callback) {

        if (type.equals("Dailymotion")) {
            Dailymotion.fetch(URL,callback);
        } else if (type.equals("DoodStream")) {
            DoodStream.fetch(URL,callback);
        } else if (type.equals("Facebook")) {
            Facebook.fetch(URL,callback);
        } else if (type.equals("Fembed")) {
            Fembed.fetch(URL,callback);
        } else if (type.equals("MediaShore")) {
            MediaShore.fetch(URL,callback);
        } else if (type.equals("MixDrop")) {
            MixDrop.fetch(URL,callback);
        } else if (type.equals("OKru")) {
            OKRU.fetch(URL,callback);
        } else if (type.equals("Onedrive")) {
            Onedrive.fetch(URL,callback);
        } else if (type.equals("Twitter")) {
            Twitter.fetch(URL,callback);
        } else if (type.equals("VK")) {
            VK.fetch(URL,callback);
        } else if (type.equals("Voesx")) {
            Voesx.fetch(URL,download,callback);
        } else if (type.equals("Voot")) {
            Voot.fetch(URL,callback);
        } else if (type.equals("Dropbox")) {
            Dropbox.fetch(URL,callback);
        } else if (type.equals("StreamSB")) {
            StreamSB.fetch(URL,code,callback);
        } else if (type.equals("GogoAnime")) {
            GogoAnime.fetch(URL,code,callback);
        } else if (type.equals("Vudeo")) {
            Vudeo.fetch(URL,callback);
        } else if (type.equals("GoogleDrive")) {
            // GoogleDrive also receives type itself, which it copies into its first request's
            // query.
            GoogleDrive.fetch(type,URL,code,api_url,api_key,download,callback);
        } else if (type.equals("YoutubeLive")) {
            // YoutubeLive and Yandex share one generic extractor, which sends type on as the
            // query's type value.
            DoooStreamExtractor.fetch(type,URL,code,download,callback);
        } else if (type.equals("Yandex")) {
            DoooStreamExtractor.fetch(type,URL,code,download,callback);
        } else if (type.equals("StreamTape")) {
            StreamTape.fetch(URL,callback);
        } else if (type.equals("Vimeo")) {
            Vimeo.fetch(URL,callback);
        } else if (type.equals("vidtube")) {
            Vidtube.fetch(URL,download,code,callback);
        }else {
            callback.onError();
        }
    }


    /**
     * Shared by every source; onSuccess may carry an empty list, as Dailymotion and GoogleDrive
     * can both deliver one.
     */
    public interface OnTaskCompleted {
        void onSuccess(List<StreamList> streamList);
        void onError();
    }

    /**
     * Receives the outcome of the verify call started in the constructor.
     */
    public interface OnInitialize {
        void onSuccess(DoooStream doooStream);
        void onError(RuntimeException runtimeException);
    }

}
