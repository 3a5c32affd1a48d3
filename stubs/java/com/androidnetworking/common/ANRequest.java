// Stand-in for the Fast Android Networking library's request and its GET/POST builders (the
// library is not served by Maven Central).
//
// Each getAs... call sends one real HTTP request through a single shared OkHttp client. The call
// runs off the main thread (OkHttp's enqueue); the listener is always called on the main thread.
// onError receives an ANError when the request cannot be built or sent, the connection fails, the
// server answers with a non-2xx status, or a 2xx body does not parse as the JSON type asked for.
//
// Host setting for tests: the JVM system property "stub.hosts" is a comma-separated list of
// host=base pairs, for example
//     -Dstub.hosts=moviehub.example=http://127.0.0.1:8080,test.moviehub.example=http://127.0.0.1:8080
// A request whose URL host is named there is sent to that base (scheme, host and port) instead,
// keeping the URL's path and query (https://moviehub.example/wp-json/wp/v2/movies?page=2 becomes
// http://127.0.0.1:8080/wp-json/wp/v2/movies?page=2). The property is read at every request, so a
// test may set it at run time. Hosts not named are contacted as given.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.StringRequestListener;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ANRequest {

    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final String url;
    private final Map<String, String> headers;
    /** The form fields of a POST; null for a GET. */
    private final Map<String, String> bodyParameters;

    private ANRequest(String url, Map<String, String> headers, Map<String, String> bodyParameters) {
        this.url = url;
        this.headers = headers;
        this.bodyParameters = bodyParameters;
    }

    public static class GetRequestBuilder {
        private final String url;
        private final Map<String, String> headers = new LinkedHashMap<>();

        public GetRequestBuilder(String url) {
            this.url = url;
        }

        /** Ignored: requests run in the order they are made. */
        public GetRequestBuilder setPriority(Priority priority) {
            return this;
        }

        public GetRequestBuilder addHeaders(String key, String value) {
            headers.put(key, value);
            return this;
        }

        public ANRequest build() {
            return new ANRequest(url, headers, null);
        }
    }

    /**
     * The library's POST builder also has setPriority; this one does not.
     */
    public static class PostRequestBuilder {
        private final String url;
        private final Map<String, String> headers = new LinkedHashMap<>();
        private final Map<String, String> bodyParameters = new LinkedHashMap<>();

        public PostRequestBuilder(String url) {
            this.url = url;
        }

        public PostRequestBuilder addHeaders(String key, String value) {
            headers.put(key, value);
            return this;
        }

        /** Adds one field of the form-encoded (application/x-www-form-urlencoded) body. */
        public PostRequestBuilder addBodyParameter(String key, String value) {
            bodyParameters.put(key, value);
            return this;
        }

        public ANRequest build() {
            return new ANRequest(url, headers, bodyParameters);
        }
    }

    public void getAsString(StringRequestListener listener) {
        execute(body -> body, listener::onResponse, listener::onError);
    }

    public void getAsJSONObject(JSONObjectRequestListener listener) {
        execute(JSONObject::new, listener::onResponse, listener::onError);
    }

    public void getAsJSONArray(JSONArrayRequestListener listener) {
        execute(JSONArray::new, listener::onResponse, listener::onError);
    }

    private interface BodyParser<T> {
        T parse(String body) throws JSONException;
    }

    private <T> void execute(BodyParser<T> parser, Consumer<T> onResponse, Consumer<ANError> onError) {
        final Request request;
        try {
            request = buildRequest();
        } catch (RuntimeException e) {
            // A missing or malformed URL, or an invalid header value.
            deliver(() -> onError.accept(new ANError(e.toString(), e, "connectionError")));
            return;
        }
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(() -> onError.accept(new ANError(e.toString(), e, "connectionError")));
            }

            @Override
            public void onResponse(Call call, Response response) {
                final String text;
                try (ResponseBody body = response.body()) {
                    text = body.string();
                } catch (IOException e) {
                    deliver(() -> onError.accept(new ANError(e.toString(), e, "connectionError")));
                    return;
                }
                if (!response.isSuccessful()) {
                    String message = "HTTP " + response.code() + " " + response.message() + " from " + request.url();
                    deliver(() -> onError.accept(new ANError(message, null, "responseFromServerError")));
                    return;
                }
                final T value;
                try {
                    value = parser.parse(text);
                } catch (JSONException e) {
                    deliver(() -> onError.accept(new ANError(e.toString(), e, "parseError")));
                    return;
                }
                deliver(() -> onResponse.accept(value));
            }
        });
    }

    private Request buildRequest() {
        Request.Builder builder = new Request.Builder().url(resolve(url));
        headers.forEach(builder::header);
        if (bodyParameters != null) {
            FormBody.Builder form = new FormBody.Builder();
            bodyParameters.forEach(form::add);
            builder.post(form.build());
        }
        return builder.build();
    }

    /** Applies the stub.hosts redirection, read afresh on each call. */
    private static HttpUrl resolve(String url) {
        HttpUrl parsed = HttpUrl.get(url);
        for (String entry : System.getProperty("stub.hosts", "").split(",")) {
            String[] hostAndBase = entry.split("=", 2);
            if (hostAndBase[0].equals(parsed.host())) {
                HttpUrl base = HttpUrl.get(hostAndBase[1]);
                return parsed.newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build();
            }
        }
        return parsed;
    }

    private static void deliver(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
