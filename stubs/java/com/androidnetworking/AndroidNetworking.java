// Stand-in for the Fast Android Networking library's entry point (the library is not served by
// Maven Central). Requests are real HTTP calls made through one shared OkHttp client; see
// com.androidnetworking.common.ANRequest for threading, error reporting and the "stub.hosts"
// system property that redirects named hosts to local test servers.
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

public final class AndroidNetworking {

    private AndroidNetworking() {
    }

    /** Nothing here needs the context: the shared OkHttp client needs no set-up. */
    public static void initialize(Context context) {
    }

    public static ANRequest.GetRequestBuilder get(String url) {
        return new ANRequest.GetRequestBuilder(url);
    }

    public static ANRequest.PostRequestBuilder post(String url) {
        return new ANRequest.PostRequestBuilder(url);
    }
}
