// Stand-in for the WordPress site the app reads (its REST API under /wp-json/wp/v2/, the HTML pages
// of its posts and the video files its servers link to), served from 127.0.0.1 by the JDK's
// HttpServer. The posts, genres and seasons come from content.json next to this class.
//
// Routes (GET):
//   /wp-json/wp/v2/{movies|tvshows|episodes}   JSON array, newest first; ?page=N (10 a page, [] past
//                                               the end), ?search=text (title contains it, any case)
//   /wp-json/wp/v2/{movies|tvshows|episodes}/ID the post, or 404
//   /wp-json/wp/v2/genres                       JSON array, as content.json lists them (by name);
//                                               ?post=ID (only the genres of that post)
//   the path of each post's link                the post's HTML page (/movies/SLUG/, /tvshows/SLUG/,
//                                               /episodes/SLUG/), whose head names the post's REST
//                                               URL in <link rel="alternate" type="application/json">;
//                                               a show's page also lists its seasons and episodes
//   /files/NAME.mp4                             a video body (4096 zero bytes) with its Content-Length
// Links inside the content use the public address https://moviehub.example (clients map that host
// to this server); {site} in content.json stands for this server's own base URL.
package wpstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public final class WordPressSite {

    private static final int PAGE_SIZE = 10;
    private static final String[] POST_TYPES = {"movies", "tvshows", "episodes"};
    private static final String EPISODE_IMAGE_BASE = "https://image.tmdb.org/t/p/w300";
    private static final int VIDEO_LENGTH = 4096;

    private final HttpServer server;
    private final String baseUrl;

    private String publicSite;
    /** post type -> REST objects, newest first. */
    private final Map<String, List<JsonObject>> posts = new HashMap<>();
    private JsonArray genres;
    /** "serie/temporada" -> season rating. */
    private final Map<String, String> seasonRatings = new HashMap<>();
    /** path of a post's link -> the post. */
    private final Map<String, JsonObject> pagesByPath = new HashMap<>();

    private WordPressSite(HttpServer server) throws IOException {
        this.server = server;
        this.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        load();
    }

    /** Starts the site on 127.0.0.1 at port (0 picks any free port). */
    public static WordPressSite start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        WordPressSite site = new WordPressSite(server);
        server.createContext("/", site::handle);
        server.start();
        return site;
    }

    /** "http://127.0.0.1:PORT", with no trailing slash. */
    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
    }

    // ---- content ----

    private void load() throws IOException {
        String text;
        try (InputStream in = WordPressSite.class.getResourceAsStream("content.json")) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        JsonObject content = JsonParser.parseString(text.replace("{site}", baseUrl)).getAsJsonObject();
        publicSite = content.get("public_site").getAsString();

        for (String type : POST_TYPES) {
            List<JsonObject> list = new ArrayList<>();
            for (JsonElement element : content.getAsJsonArray(type)) {
                JsonObject post = restPost(type, element.getAsJsonObject());
                list.add(post);
                pagesByPath.put("/" + type + "/" + post.get("slug").getAsString() + "/", post);
            }
            // WordPress lists posts newest first
            list.sort(Comparator.comparing((JsonObject p) -> p.get("date").getAsString()).reversed());
            posts.put(type, list);
        }

        genres = content.getAsJsonArray("genres");

        for (JsonElement element : content.getAsJsonArray("seasons")) {
            JsonObject season = element.getAsJsonObject();
            seasonRatings.put(season.get("serie").getAsString() + "/" + season.get("temporada").getAsString(),
                    season.get("rating").getAsString());
        }
    }

    /** The REST object of a post: its own fields, with type, link and rendered title and content. */
    private JsonObject restPost(String type, JsonObject source) {
        JsonObject post = source.deepCopy();
        post.addProperty("type", type);
        post.addProperty("link", publicSite + "/" + type + "/" + source.get("slug").getAsString() + "/");
        post.add("title", rendered(source.get("title").getAsString()));
        post.add("content", rendered(source.get("content").getAsString()));
        return post;
    }

    private static JsonObject rendered(String value) {
        JsonObject object = new JsonObject();
        object.addProperty("rendered", value);
        return object;
    }

    // ---- requests ----

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        JsonElement json = path.startsWith("/wp-json/wp/v2/")
                ? rest(path.substring("/wp-json/wp/v2/".length()).split("/"), query(exchange)) : null;
        if (json != null) {
            send(exchange, 200, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/files/")) {
            send(exchange, 200, "video/mp4", new byte[VIDEO_LENGTH]);
        } else if (pagesByPath.containsKey(path)) {
            send(exchange, 200, "text/html; charset=UTF-8", page(pagesByPath.get(path)).getBytes(StandardCharsets.UTF_8));
        } else {
            // Errors have an empty body, while WordPress answers REST errors with a JSON object of
            // code, message and data.
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /** The JSON answer of a REST route, or null when there is none (404). */
    private JsonElement rest(String[] route, Map<String, String> query) {
        JsonArray result = new JsonArray();
        if ("genres".equals(route[0])) {
            // Every genre comes back in one answer, while WordPress pages terms 10 at a time.
            for (JsonElement genre : genres) {
                if (!query.containsKey("post") || postGenres(query.get("post")).contains(genre.getAsJsonObject().get("id"))) {
                    result.add(genre);
                }
            }
            return result;
        }
        List<JsonObject> items = posts.get(route[0]);
        if (items == null) {
            return null;
        }
        if (route.length == 2) {
            for (JsonObject item : items) {
                if (item.get("id").getAsString().equals(route[1])) {
                    return item;
                }
            }
            return null;
        }

        // per_page is not read: pages always hold 10 posts, WordPress's default, where WordPress
        // honours per_page up to 100.
        int page = Integer.parseInt(query.getOrDefault("page", "1"));
        String search = query.getOrDefault("search", "").toLowerCase(Locale.ROOT);
        List<JsonObject> matches = new ArrayList<>();
        for (JsonObject item : items) {
            String title = item.getAsJsonObject("title").get("rendered").getAsString();
            // Only the title is searched, while WordPress search also matches content and excerpt.
            if (title.toLowerCase(Locale.ROOT).contains(search)) {
                matches.add(item);
            }
        }
        // Past the last page this gives an empty array, where WordPress answers 400
        // (rest_post_invalid_page_number); the X-WP-Total and X-WP-TotalPages headers WordPress
        // sends are never set here.
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(matches.size(), page * PAGE_SIZE); i++) {
            result.add(matches.get(i));
        }
        return result;
    }

    /** The genre ids of a post, none when there is no such post. */
    private JsonArray postGenres(String postId) {
        for (List<JsonObject> list : posts.values()) {
            for (JsonObject post : list) {
                if (post.get("id").getAsString().equals(postId) && post.has("genres")) {
                    return post.getAsJsonArray("genres");
                }
            }
        }
        return new JsonArray();
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] keyValue = pair.split("=", 2);
                params.put(keyValue[0], URLDecoder.decode(keyValue.length > 1 ? keyValue[1] : "", StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    // ---- HTML pages ----

    private String page(JsonObject post) {
        String type = post.get("type").getAsString();
        StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html>\n<html>\n<head>\n<link rel=\"alternate\" type=\"application/json\" href=\"")
                .append(publicSite).append("/wp-json/wp/v2/").append(type).append("/").append(post.get("id").getAsInt())
                .append("\">\n</head>\n<body>\n");
        if ("tvshows".equals(type)) {
            html.append(seasons(post.get("original_name").getAsString()));
        }
        html.append("</body>\n</html>\n");
        return html.toString();
    }

    /** The season and episode list of a show: its episodes are those whose serie is its name. */
    private String seasons(String serie) {
        Map<Integer, List<JsonObject>> bySeason = new TreeMap<>();
        for (JsonObject episode : posts.get("episodes")) {
            if (serie.equals(episode.get("serie").getAsString())) {
                bySeason.computeIfAbsent(episode.get("temporada").getAsInt(), k -> new ArrayList<>()).add(episode);
            }
        }
        StringBuilder html = new StringBuilder();
        for (List<JsonObject> episodes : bySeason.values()) {
            episodes.sort(Comparator.comparingInt(e -> e.get("episodio").getAsInt()));
            String temporada = episodes.get(0).get("temporada").getAsString();
            html.append("<div class=\"se-c\">\n<div class=\"se-q\"><span class=\"se-t\">").append(temporada)
                    .append("</span><div class=\"se_rating\">").append(seasonRatings.get(serie + "/" + temporada))
                    .append("</div></div>\n<div class=\"se-a\"><ul class=\"episodios\">\n");
            for (JsonObject episode : episodes) {
                html.append("<li><div class=\"imagen\"><img src=\"").append(EPISODE_IMAGE_BASE)
                        .append(episode.get("dt_backdrop").getAsString())
                        .append("\"></div><div class=\"numerando\">").append(temporada).append(" - ")
                        .append(episode.get("episodio").getAsString())
                        .append("</div><div class=\"episodiotitle\"><a href=\"")
                        .append(episode.get("link").getAsString()).append("\">")
                        .append(episode.get("episode_name").getAsString()).append("</a><span class=\"date\">")
                        .append(episode.get("air_date").getAsString())
                        .append("</span></div></li>\n");
            }
            html.append("</ul></div>\n</div>\n");
        }
        return html.toString();
    }

    // ---- responses ----

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
