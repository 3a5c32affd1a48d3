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
// A request whose URL host is named there is sent to that base instead, keeping the URL's path and
// query (https://moviehub.example/wp-json/wp/v2/movies?page=2 becomes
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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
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

    /** Name of the JVM system property holding the host=base redirections (see the file comment). */
    public static final String HOSTS_PROPERTY = "stub.hosts";

    private static OkHttpClient sharedClient;

    private final String method;
    private final String url;
    // Recorded only; requests are dispatched in the order they are made.
    private final Priority priority;
    private final Map<String, String> headers;
    private final Map<String, String> bodyParameters;

    private ANRequest(String method, String url, Priority priority,
                      Map<String, String> headers, Map<String, String> bodyParameters) {
        this.method = method;
        this.url = url;
        this.priority = priority;
        this.headers = new LinkedHashMap<>(headers);
        this.bodyParameters = new LinkedHashMap<>(bodyParameters);
    }

    public static class GetRequestBuilder {
        private final String url;
        private Priority priority = Priority.MEDIUM;
        private final Map<String, String> headers = new LinkedHashMap<>();

        public GetRequestBuilder(String url) {
            this.url = url;
        }

        public GetRequestBuilder setPriority(Priority priority) {
            this.priority = priority;
            return this;
        }

        public GetRequestBuilder addHeaders(String key, String value) {
            headers.put(key, value);
            return this;
        }

        public ANRequest build() {
            return new ANRequest("GET", url, priority, headers, new HashMap<>());
        }
    }

    public static class PostRequestBuilder {
        private final String url;
        private Priority priority = Priority.MEDIUM;
        private final Map<String, String> headers = new LinkedHashMap<>();
        private final Map<String, String> bodyParameters = new LinkedHashMap<>();

        public PostRequestBuilder(String url) {
            this.url = url;
        }

        public PostRequestBuilder setPriority(Priority priority) {
            this.priority = priority;
            return this;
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
            return new ANRequest("POST", url, priority, headers, bodyParameters);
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
            // A malformed URL, a bad stub.hosts entry or an invalid header value.
            deliver(() -> onError.accept(new ANError(e.toString(), e, ANError.CONNECTION_ERROR, 0, null)));
            return;
        }
        client().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(() -> onError.accept(new ANError(e.toString(), e, ANError.CONNECTION_ERROR, 0, null)));
            }

            @Override
            public void onResponse(Call call, Response response) {
                final int code = response.code();
                final String text;
                try (ResponseBody body = response.body()) {
                    text = body == null ? "" : body.string();
                } catch (IOException e) {
                    deliver(() -> onError.accept(new ANError(e.toString(), e, ANError.CONNECTION_ERROR, 0, null)));
                    return;
                }
                if (!response.isSuccessful()) {
                    String message = "HTTP " + code + " " + response.message() + " from " + request.url();
                    deliver(() -> onError.accept(new ANError(message, null, ANError.RESPONSE_FROM_SERVER_ERROR, code, text)));
                    return;
                }
                final T value;
                try {
                    value = parser.parse(text);
                } catch (JSONException e) {
                    deliver(() -> onError.accept(new ANError(e.toString(), e, ANError.PARSE_ERROR, code, text)));
                    return;
                }
                deliver(() -> onResponse.accept(value));
            }
        });
    }

    private Request buildRequest() {
        Request.Builder builder = new Request.Builder().url(resolve(url));
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        if ("POST".equals(method)) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> field : bodyParameters.entrySet()) {
                form.add(field.getKey(), field.getValue());
            }
            builder.post(form.build());
        }
        return builder.build();
    }

    /** Applies the stub.hosts redirection, read afresh on each call. */
    static HttpUrl resolve(String url) {
        HttpUrl parsed = HttpUrl.get(url);
        String base = hostOverrides().get(parsed.host());
        if (base == null) {
            return parsed;
        }
        HttpUrl target = HttpUrl.get(base);
        String prefix = target.encodedPath();
        if (prefix.endsWith("/")) {
            prefix = prefix.substring(0, prefix.length() - 1);
        }
        return target.newBuilder()
                .encodedPath(prefix + parsed.encodedPath())
                .encodedQuery(parsed.encodedQuery())
                .build();
    }

    private static Map<String, String> hostOverrides() {
        Map<String, String> map = new HashMap<>();
        String property = System.getProperty(HOSTS_PROPERTY, "");
        for (String entry : property.split(",")) {
            String trimmed = entry.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            int eq = trimmed.indexOf('=');
            if (eq <= 0 || eq == trimmed.length() - 1) {
                throw new IllegalArgumentException("Bad " + HOSTS_PROPERTY + " entry: " + trimmed);
            }
            map.put(trimmed.substring(0, eq).trim().toLowerCase(Locale.ROOT), trimmed.substring(eq + 1).trim());
        }
        return map;
    }

    private static synchronized OkHttpClient client() {
        if (sharedClient == null) {
            sharedClient = new OkHttpClient();
        }
        return sharedClient;
    }

    private static void deliver(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
