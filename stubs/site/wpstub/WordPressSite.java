// Stand-in for the WordPress site the app reads (its REST API under /wp-json/wp/v2/, the HTML pages
// of its posts and the video files its servers link to), served from 127.0.0.1 by the JDK's
// HttpServer. The posts, genres and seasons come from content.json next to this class.
//
// Routes (GET; HEAD too):
//   /wp-json/wp/v2/{movies|tvshows|episodes}   JSON array, newest first; ?page=N (10 a page, [] past
//                                               the end), ?search=text (title contains it, any case)
//   /wp-json/wp/v2/{movies|tvshows|episodes}/ID the post, or a 404 error object
//   /wp-json/wp/v2/genres                       JSON array by name; ?page=N, ?search=text (name),
//                                               ?post=ID (only the genres of that post)
//   /wp-json/wp/v2/genres/ID                    the genre, or a 404 error object
//   the path of each post's link                the post's HTML page (/movies/SLUG/, /tvshows/SLUG/,
//                                               /episodes/SLUG/), whose head names the post's REST
//                                               URL in <link rel="alternate" type="application/json">;
//                                               a show's page also lists its seasons and episodes
//   /files/NAME.mp4                             a small fake MP4 body, for each file a post links to
// Links inside the content use the public address https://moviehub.example (clients map that host
// to this server); {site} in content.json stands for this server's own base URL.
package wpstub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class WordPressSite {

    private static final int PAGE_SIZE = 10;
    private static final String[] POST_TYPES = {"movies", "tvshows", "episodes"};
    private static final String EPISODE_IMAGE_BASE = "https://image.tmdb.org/t/p/w300";
    private static final int FAKE_MP4_LENGTH = 4096;
    private static final DateTimeFormatter EPISODE_DATE =
            DateTimeFormatter.ofPattern("MMM. dd, yyyy", Locale.ENGLISH);

    private final HttpServer server;
    private final ExecutorService executor;
    private final String baseUrl;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    private String publicSite;
    /** post type -> REST objects, newest first. */
    private final Map<String, List<JsonObject>> posts = new LinkedHashMap<>();
    /** REST genre objects, by name. */
    private final List<JsonObject> genres = new ArrayList<>();
    /** post id -> the genre ids of that post. */
    private final Map<Integer, Set<Integer>> postGenres = new HashMap<>();
    /** "serie/temporada" -> season rating. */
    private final Map<String, String> seasonRatings = new HashMap<>();
    /** path of a post's link -> the post. */
    private final Map<String, JsonObject> pagesByPath = new HashMap<>();
    /** paths under /files/ that posts link to. */
    private final Set<String> files = new HashSet<>();

    private WordPressSite(HttpServer server, ExecutorService executor) throws IOException {
        this.server = server;
        this.executor = executor;
        this.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        load();
    }

    /** Starts the site on 127.0.0.1 at port (0 picks any free port). */
    public static WordPressSite start(int port) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        ExecutorService executor = Executors.newCachedThreadPool();
        WordPressSite site;
        try {
            site = new WordPressSite(server, executor);
        } catch (IOException | RuntimeException e) {
            server.stop(0);
            executor.shutdownNow();
            throw e;
        }
        server.createContext("/", site::handle);
        server.setExecutor(executor);
        server.start();
        return site;
    }

    /** "http://127.0.0.1:PORT", with no trailing slash. */
    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- content ----

    private void load() throws IOException {
        String text;
        try (InputStream in = WordPressSite.class.getResourceAsStream("content.json")) {
            if (in == null) {
                throw new IOException("content.json not found next to " + WordPressSite.class.getName());
            }
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        JsonObject content = JsonParser.parseString(text.replace("{site}", baseUrl)).getAsJsonObject();
        publicSite = content.get("public_site").getAsString();

        for (String type : POST_TYPES) {
            List<JsonObject> list = new ArrayList<>();
            for (JsonElement element : content.getAsJsonArray(type)) {
                JsonObject post = restPost(type, element.getAsJsonObject());
                list.add(post);
                pagesByPath.put(pathOf(post.get("link").getAsString()), post);
                if (post.has("genres")) {
                    Set<Integer> ids = new HashSet<>();
                    for (JsonElement id : post.getAsJsonArray("genres")) {
                        ids.add(id.getAsInt());
                    }
                    postGenres.put(post.get("id").getAsInt(), ids);
                }
                if (post.has("repeatable_fields")) {
                    for (JsonElement server : post.getAsJsonArray("repeatable_fields")) {
                        String url = server.getAsJsonObject().get("url").getAsString();
                        if (url.startsWith(baseUrl + "/files/")) {
                            files.add(url.substring(baseUrl.length()));
                        }
                    }
                }
            }
            // WordPress lists posts newest first
            list.sort(Comparator.comparing((JsonObject p) -> p.get("date").getAsString())
                    .thenComparingInt(p -> p.get("id").getAsInt()).reversed());
            posts.put(type, list);
        }

        for (JsonElement element : content.getAsJsonArray("genres")) {
            JsonObject source = element.getAsJsonObject();
            int id = source.get("id").getAsInt();
            int count = 0;
            for (Set<Integer> ids : postGenres.values()) {
                if (ids.contains(id)) {
                    count++;
                }
            }
            JsonObject genre = new JsonObject();
            genre.addProperty("id", id);
            genre.addProperty("count", count);
            genre.addProperty("description", "");
            genre.addProperty("link", publicSite + "/genre/" + source.get("slug").getAsString() + "/");
            genre.addProperty("name", source.get("name").getAsString());
            genre.addProperty("slug", source.get("slug").getAsString());
            genre.addProperty("taxonomy", "genres");
            genres.add(genre);
        }
        genres.sort(Comparator.comparing((JsonObject g) -> g.get("name").getAsString()));

        for (JsonElement element : content.getAsJsonArray("seasons")) {
            JsonObject season = element.getAsJsonObject();
            seasonRatings.put(season.get("serie").getAsString() + "/" + season.get("temporada").getAsString(),
                    season.get("rating").getAsString());
        }
    }

    /** The REST object of a post: the fields WordPress derives, then the post's own fields. */
    private JsonObject restPost(String type, JsonObject source) {
        int id = source.get("id").getAsInt();
        String date = source.get("date").getAsString();
        String slug = source.get("slug").getAsString();
        String restUrl = publicSite + "/wp-json/wp/v2/" + type;

        JsonObject post = new JsonObject();
        post.addProperty("id", id);
        post.addProperty("date", date);
        post.addProperty("date_gmt", date);
        post.add("guid", rendered(publicSite + "/?post_type=" + type + "&p=" + id));
        post.addProperty("modified", date);
        post.addProperty("modified_gmt", date);
        post.addProperty("slug", slug);
        post.addProperty("status", "publish");
        post.addProperty("type", type);
        post.addProperty("link", publicSite + "/" + type + "/" + slug + "/");
        post.add("title", rendered(source.get("title").getAsString()));
        JsonObject body = rendered(source.get("content").getAsString());
        body.addProperty("protected", false);
        post.add("content", body);
        post.addProperty("author", 1);
        post.addProperty("featured_media", 0);
        post.addProperty("comment_status", "open");
        post.addProperty("template", "");
        for (Map.Entry<String, JsonElement> field : source.entrySet()) {
            if (!post.has(field.getKey())) {
                post.add(field.getKey(), field.getValue().deepCopy());
            }
        }
        JsonObject links = new JsonObject();
        links.add("self", hrefs(restUrl + "/" + id));
        links.add("collection", hrefs(restUrl));
        post.add("_links", links);
        return post;
    }

    private static JsonObject rendered(String value) {
        JsonObject object = new JsonObject();
        object.addProperty("rendered", value);
        return object;
    }

    private static JsonArray hrefs(String href) {
        JsonObject link = new JsonObject();
        link.addProperty("href", href);
        JsonArray array = new JsonArray();
        array.add(link);
        return array;
    }

    private static String pathOf(String url) {
        String path = URI.create(url).getRawPath();
        return path.endsWith("/") ? path : path + "/";
    }

    // ---- requests ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath();
            if (!"GET".equals(method) && !"HEAD".equals(method)) {
                send(exchange, 405, "text/plain; charset=UTF-8", "Method not allowed");
            } else if (path.startsWith("/wp-json/wp/v2/")) {
                rest(exchange, path.substring("/wp-json/wp/v2/".length()), query(exchange));
            } else if (files.contains(path)) {
                send(exchange, 200, "video/mp4", fakeMp4());
            } else if (pagesByPath.containsKey(path.endsWith("/") ? path : path + "/")) {
                send(exchange, 200, "text/html; charset=UTF-8",
                        page(pagesByPath.get(path.endsWith("/") ? path : path + "/")));
            } else {
                send(exchange, 404, "text/html; charset=UTF-8",
                        "<!DOCTYPE html><html><head><title>Page not found</title></head>"
                                + "<body><h1>Page not found</h1></body></html>");
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain; charset=UTF-8", "Internal error: " + e);
        } finally {
            exchange.close();
        }
    }

    private void rest(HttpExchange exchange, String route, Map<String, String> query) throws IOException {
        String[] parts = route.endsWith("/") ? route.substring(0, route.length() - 1).split("/") : route.split("/");
        String type = parts[0];
        boolean known = posts.containsKey(type) || "genres".equals(type);
        if (!known || parts.length > 2 || (parts.length == 2 && !parts[1].matches("\\d+"))) {
            sendError(exchange, 404, "rest_no_route", "No route was found matching the URL and request method.");
            return;
        }
        List<JsonObject> items = "genres".equals(type) ? genres : posts.get(type);

        if (parts.length == 2) {
            int id = Integer.parseInt(parts[1]);
            for (JsonObject item : items) {
                if (item.get("id").getAsInt() == id) {
                    sendJson(exchange, 200, item);
                    return;
                }
            }
            if ("genres".equals(type)) {
                sendError(exchange, 404, "rest_term_invalid", "Term does not exist.");
            } else {
                sendError(exchange, 404, "rest_post_invalid_id", "Invalid post ID.");
            }
            return;
        }

        int page = 1;
        if (query.containsKey("page")) {
            try {
                page = Integer.parseInt(query.get("page").trim());
            } catch (NumberFormatException e) {
                page = 0;
            }
            if (page < 1) {
                sendError(exchange, 400, "rest_invalid_param", "Invalid parameter(s): page");
                return;
            }
        }
        Set<Integer> onlyIds = null;
        if ("genres".equals(type) && query.containsKey("post")) {
            int postId;
            try {
                postId = Integer.parseInt(query.get("post").trim());
            } catch (NumberFormatException e) {
                sendError(exchange, 400, "rest_invalid_param", "Invalid parameter(s): post");
                return;
            }
            onlyIds = postGenres.getOrDefault(postId, new HashSet<>());
        }
        String search = query.getOrDefault("search", "").trim().toLowerCase(Locale.ROOT);
        String searchField = "genres".equals(type) ? "name" : "title";

        List<JsonObject> matches = new ArrayList<>();
        for (JsonObject item : items) {
            if (onlyIds != null && !onlyIds.contains(item.get("id").getAsInt())) {
                continue;
            }
            if (!search.isEmpty()) {
                JsonElement field = item.get(searchField);
                String text = field.isJsonObject() ? field.getAsJsonObject().get("rendered").getAsString()
                        : field.getAsString();
                if (!text.toLowerCase(Locale.ROOT).contains(search)) {
                    continue;
                }
            }
            matches.add(item);
        }
        JsonArray result = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(matches.size(), page * PAGE_SIZE); i++) {
            result.add(matches.get(i));
        }
        sendJson(exchange, 200, result);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null || raw.isEmpty()) {
            return params;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    // ---- HTML pages ----

    private String page(JsonObject post) {
        String type = post.get("type").getAsString();
        String title = post.getAsJsonObject("title").get("rendered").getAsString();
        StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html>\n<html lang=\"ar\" dir=\"rtl\">\n<head>\n<meta charset=\"UTF-8\">\n")
                .append("<title>").append(escape(title)).append(" - MovieHub</title>\n")
                .append("<link rel=\"canonical\" href=\"").append(escape(post.get("link").getAsString())).append("\">\n")
                .append("<link rel=\"alternate\" type=\"application/json\" href=\"")
                .append(escape(publicSite + "/wp-json/wp/v2/" + type + "/" + post.get("id").getAsInt()))
                .append("\">\n</head>\n<body>\n<h1>").append(escape(title)).append("</h1>\n")
                .append("<div class=\"wp-content\">").append(post.getAsJsonObject("content").get("rendered").getAsString())
                .append("</div>\n");
        if ("tvshows".equals(type) && post.has("original_name")) {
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
                bySeason.computeIfAbsent(number(episode, "temporada"), k -> new ArrayList<>()).add(episode);
            }
        }
        StringBuilder html = new StringBuilder("<div id=\"seasons\">\n");
        for (Map.Entry<Integer, List<JsonObject>> season : bySeason.entrySet()) {
            List<JsonObject> episodes = season.getValue();
            episodes.sort(Comparator.comparingInt(e -> number(e, "episodio")));
            String temporada = episodes.get(0).get("temporada").getAsString();
            String rating = seasonRatings.get(serie + "/" + temporada);
            html.append("<div class=\"se-c\">\n<div class=\"se-q\"><span class=\"se-t\">").append(escape(temporada))
                    .append("</span><span class=\"title\">الموسم ").append(escape(temporada)).append("</span>");
            if (rating != null) {
                html.append("<div class=\"se_rating\">").append(escape(rating)).append("</div>");
            }
            html.append("</div>\n<div class=\"se-a\"><ul class=\"episodios\">\n");
            for (JsonObject episode : episodes) {
                html.append("<li><div class=\"imagen\"><img src=\"")
                        .append(escape(EPISODE_IMAGE_BASE + episode.get("dt_backdrop").getAsString()))
                        .append("\" alt=\"\"></div><div class=\"numerando\">").append(escape(temporada)).append(" - ")
                        .append(escape(episode.get("episodio").getAsString()))
                        .append("</div><div class=\"episodiotitle\"><a href=\"")
                        .append(escape(episode.get("link").getAsString())).append("\">")
                        .append(escape(episode.get("episode_name").getAsString())).append("</a><span class=\"date\">")
                        .append(escape(episodeDate(episode.get("air_date").getAsString())))
                        .append("</span></div></li>\n");
            }
            html.append("</ul></div>\n</div>\n");
        }
        return html.append("</div>\n").toString();
    }

    private static int number(JsonObject post, String field) {
        try {
            return Integer.parseInt(post.get(field).getAsString().trim());
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    private static String episodeDate(String airDate) {
        try {
            return LocalDate.parse(airDate).format(EPISODE_DATE);
        } catch (DateTimeParseException e) {
            return airDate;
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- responses ----

    /** An MP4 file header (ftyp box) followed by a free box padding it out to FAKE_MP4_LENGTH. */
    private static byte[] fakeMp4() {
        ByteArrayOutputStream out = new ByteArrayOutputStream(FAKE_MP4_LENGTH);
        writeBoxHeader(out, 24, "ftyp");
        out.writeBytes("isom".getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(new byte[] {0, 0, 2, 0});
        out.writeBytes("isommp41".getBytes(StandardCharsets.US_ASCII));
        writeBoxHeader(out, FAKE_MP4_LENGTH - 24, "free");
        out.writeBytes(new byte[FAKE_MP4_LENGTH - 32]);
        return out.toByteArray();
    }

    private static void writeBoxHeader(ByteArrayOutputStream out, int size, String type) {
        out.write(size >>> 24);
        out.write(size >>> 16);
        out.write(size >>> 8);
        out.write(size);
        out.writeBytes(type.getBytes(StandardCharsets.US_ASCII));
    }

    private void sendJson(HttpExchange exchange, int status, JsonElement body) throws IOException {
        send(exchange, status, "application/json; charset=UTF-8", gson.toJson(body));
    }

    private void sendError(HttpExchange exchange, int status, String code, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject data = new JsonObject();
        data.addProperty("status", status);
        error.add("data", data);
        sendJson(exchange, status, error);
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        send(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
