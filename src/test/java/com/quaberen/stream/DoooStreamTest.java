/*
 * Tests DoooStream's licence check and its per-host stream lookup against one local MockWebServer.
 * setUp starts the server and sets the stub.hosts system property so that every host in HOSTS
 * points at it, and tearDown clears the property again. The dispatcher passes each request to
 * answer, which picks a reply by path alone and checks the parameters, headers or method that the
 * lookup must send. DoooStream reports through callbacks on the main looper, so resolve and
 * initialize pump the looper in idleUntil until a callback fills a one-element box, and then hand
 * the result back.
 */
package com.quaberen.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quaberen.stream.Model.StreamList;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Every host named in stub.hosts is served by one local MockWebServer, which answers by path
 * with a short page or JSON in that host's format.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DoooStreamTest {

    /**
     * All these hosts map to the same port, so answer can tell requests apart only by path; two
     * hosts must never need different replies for one path.
     */
    private static final String[] HOSTS = {"cloud.vendor.example", "gd.api.example", "vudeo.net", "voe.sx",
            "streamtape.com", "dood.to", "mixdrop.co", "fembed.com", "mediashore.org", "ok.ru", "vk.com",
            "player.vimeo.com", "www.facebook.com", "cdn.syndication.twimg.com", "psapi.voot.com",
            "www.dailymotion.com", "1drv.ms"};

    /**
     * A new server is made for each test; setUp starts it and tearDown shuts it down.
     */
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String body = answer(request);
                // A null from answer becomes a 404, so an unexpected path or a failed parameter
                // check reaches the code under test as an HTTP error.
                return body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(body);
            }
        });
        server.start();
        StringBuilder hosts = new StringBuilder();
        for (String host : HOSTS) {
            hosts.append(hosts.length() == 0 ? "" : ",").append(host).append("=http://127.0.0.1:").append(server.getPort());
        }
        System.setProperty("stub.hosts", hosts.toString());
    }

    @After
    public void tearDown() throws Exception {
        // The property is JVM-wide, so it must be cleared before the next test, which would
        // otherwise be pointed at this test's shut-down port.
        System.clearProperty("stub.hosts");
        server.shutdown();
    }

    private static String answer(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        switch (path) {
            // The licence service always answers invalid, so verify never succeeds against this
            // server.
            case "/api/streamapi/verify.php": return "{\"status\":\"invalid\"}";
            case "/api/streamapi/getStream.php":
                String type = url.queryParameter("type"), page = url.queryParameter("url");
                // A page URL's own query must arrive whole inside "url", and the code intact.
                if (!Set.of("type", "url", "code", "dl").containsAll(url.queryParameterNames())
                        || !"test-code".equals(url.queryParameter("code")) || page.endsWith("sb.example/gone")) return null;
                // GoogleDrive gets a bare text body, not a list of streams.
                if (type.equals("GoogleDrive")) return "raw";
                if (type.equals("gogoStream")) return "[{\"Quality\":\"HD\",\"extension\":\"mp4\",\"url\":\"https://c.example/gogo.mp4\",\"referer\":\"r\"},"
                        + "{\"Quality\":\"SB\",\"extension\":\"StreamSB\",\"url\":\"https://sb.example/" + page.substring(page.lastIndexOf('/') + 1) + "\",\"referer\":\"r\"}]";
                return "[{\"Quality\":\"720p\",\"extension\":\"mp4\",\"url\":\"https://c.example/" + type + ("1".equals(url.queryParameter("dl")) ? "-dl" : "") + ".mp4\"}]";
            case "/android/gdSources":
                // The key must be the one passed to the DoooStream constructor, and the form body
                // must match exactly.
                if (!"key1".equals(request.getHeader("x-api-key")) || !request.getBody().readUtf8().equals("url=cmF3")) return null;
                return "{\"720\":{\"file\":\"f\",\"key\":\"k\",\"name\":\"720p\"}}";
            case "/embed-abc.html": return "<script>p.setup({sources: [\"https://c.example/vudeo.mp4\"]});</script>";
            // A page with no sources; the Vudeo lookup of it must end in onError.
            case "/embed-none.html": return "<html>File was deleted</html>";
            // HLS and MP4 both appear; the test expects the HLS link for playback and the MP4 link
            // for download.
            case "/e/voe1": return "var s = {'hls': 'https://c.example/voe.m3u8', 'mp4': 'https://c.example/voe.mp4'};";
            // The expected link joins the quoted head with 'xyz&ip=3&token=t'.substring(3), which
            // is "&ip=3&token=t", and then adds &stream=1.
            case "/e/tape1": return "document.getElementById('robotlink').innerHTML = '//streamtape.com/get_video?id=1&expires=2'+ ('xyz&ip=3&token=t').substring(3);";
            case "/e/dood1": return "$.get('/pass_md5/11-22/abc', function(d){ makePlay(d) }); function makePlay(d){ return d + r() + \"?token=tok9&expiry=\" + Date.now(); }";
            // The pass_md5 reply is sent only when the Referer is the embed page; the result then
            // gets ten random letters or digits plus the page's token and an expiry.
            case "/pass_md5/11-22/abc": return "https://dood.to/e/dood1".equals(request.getHeader("Referer")) ? "https://c.example/dood~" : null;
            case "/e/mix1": return "<script>eval(function(p,a,c,k,e,d){return p}('0.1=\"//3.4/5/6.7\";',36,8,'MDCore|wurl||mxcdn|net|v|abc|mp4'.split('|'),0,{}))</script>";
            case "/api/source/fem1":
            case "/api/source/ms1":
                // Both hosts must be queried with POST; substring(12) drops "/api/source/",
                // leaving "fem1" or "ms1" for the file name.
                if (!request.getMethod().equals("POST")) return null;
                return "{\"success\":true,\"data\":[{\"file\":\"https://c.example/" + path.substring(12) + ".mp4\",\"label\":\"480p\",\"type\":\"mp4\"}]}";
            // JSON escaped inside an HTML attribute; the expected link has &amp; turned back into
            // &.
            case "/videoembed/ok1": return "<div data-options='{\"flashvars\":{\"metadata\":\"{\\\"videos\\\":[{\\\"name\\\":\\\"hd\\\",\\\"url\\\":\\\"https://c.example/ok.mp4?a=1&amp;b=2\\\"}]}\"}}'></div>";
            case "/video_ext.php": return "var p = {\"url240\":\"https:\\/\\/c.example\\/vk240.mp4\",\"url720\":\"https:\\/\\/c.example\\/vk720.mp4\"};";
            case "/video/123/config": return "{\"request\":{\"files\":{\"progressive\":[{\"quality\":\"720p\",\"url\":\"https://c.example/vimeo.mp4\"}]}}}";
            case "/watch/": return "{\"browser_native_hd_url\":\"https:\\/\\/c.example\\/fb.mp4?a=1\\u0026b=2\",\"browser_native_sd_url\":\"https:\\/\\/c.example\\/fbsd.mp4\"}";
            case "/tweet-result":
                // The token JavaScript computes for this id.
                if (!"3uchycv2wqc".equals(url.queryParameter("token"))) return null;
                // The photo entry has no video and must be skipped; of the variants, the MP4 one
                // is expected rather than the HLS one.
                return "{\"mediaDetails\":[{\"type\":\"photo\"},{\"video_info\":{\"variants\":[{\"content_type\":\"application/x-mpegURL\",\"url\":\"https://c.example/tw.m3u8\"},{\"content_type\":\"video/mp4\",\"url\":\"https://c.example/vid/1280x720/tw.mp4\"}]}}]}";
            case "/jio/voot/v1/voot-web/content/query/asset-details":
                // The id 777 is the last path segment of the Voot show URL in the test cases.
                return "include:777".equals(url.queryParameter("ids")) ? "{\"result\":[{\"entryId\":\"0_abc\"}]}" : null;
            case "/player/metadata/video/x8abc": return "{\"qualities\":{\"auto\":[{\"type\":\"application/x-mpegURL\",\"url\":\"https://c.example/dm.m3u8\"}]}}";
            // The og:url redir link is expected back as a download link with &amp; unescaped.
            case "/v/s!abc": return "<html><head><meta property=\"og:url\" content=\"https://onedrive.live.com/redir?resid=1&amp;authkey=2\"></head></html>";
            default: return null;
        }
    }

    /**
     * Waits up to ten seconds, running 20 ms of main-looper tasks per pass and sleeping so worker
     * threads can progress. It does not fail on timeout; box[0] stays null for the caller to
     * check.
     */
    private static void idleUntil(Object[] box) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (box[0] == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The callback's result: the list on success, "error" on onError, null when none came. */
    private static Object resolve(DoooStream doooStream, String type, String url, boolean download) {
        // An array so that the anonymous callback can store its result where this method can read
        // it.
        Object[] box = new Object[1];
        doooStream.find(type, url, download, new DoooStream.OnTaskCompleted() {
            @Override
            public void onSuccess(List<StreamList> streamList) {
                box[0] = new ArrayList<>(streamList); // as delivered
            }

            @Override
            public void onError() {
                box[0] = "error";
            }
        });
        idleUntil(box);
        return box[0];
    }

    /** Starts verify and returns [onSuccess result, onError result] once one arrived. */
    private static Object[] initialize() {
        // box only marks that a callback came; results records which one it was.
        Object[] box = new Object[1];
        Object[] results = new Object[2];
        new DoooStream(RuntimeEnvironment.getApplication(), "test-code", "https://gd.api.example", "key1", new DoooStream.OnInitialize() {
            @Override
            public void onSuccess(DoooStream doooStream) {
                results[0] = doooStream;
                box[0] = results;
            }

            @Override
            public void onError(RuntimeException runtimeException) {
                results[1] = runtimeException;
                box[0] = results;
            }
        });
        idleUntil(box);
        return results;
    }

    /**
     * Ignores the verify outcome; the lookup tests call find on it straight away.
     */
    private static DoooStream newDoooStream() {
        return new DoooStream(RuntimeEnvironment.getApplication(), "test-code", "https://gd.api.example", "key1", new DoooStream.OnInitialize() {
            @Override
            public void onSuccess(DoooStream doooStream) {
            }

            @Override
            public void onError(RuntimeException runtimeException) {
            }
        });
    }

    @Test
    public void unknownTypeCallsOnError() {
        // "okru" in lower case is not a known type, although "OKru" is.
        assertEquals("error", resolve(newDoooStream(), "okru", "https://ok.ru/video/1", false));
    }

    @Test
    public void licenceCheckRefusesUnreachableOrInvalidService() throws Exception {
        // The local server answers {"status":"invalid"}.
        Object[] results = initialize();
        assertNull(results[0]);
        assertNotNull(results[1]);

        // Binding port 0 gives a free port, and closing the socket leaves nothing listening there,
        // so connections to it are refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Only the licence host is mapped this time, to the closed port.
        System.setProperty("stub.hosts", "cloud.vendor.example=http://127.0.0.1:" + closedPort);
        results = initialize();
        assertNull(results[0]);
        assertNotNull(results[1]);
    }

    @SuppressWarnings("unchecked")
    private static String firstUrl(DoooStream doooStream, String type, String url, boolean download) {
        Object result = resolve(doooStream, type, url, download);
        // The message names the type and whatever came back, so a failing case shows which host
        // broke.
        assertTrue(type + " gave " + result, result instanceof List && !((List<StreamList>) result).isEmpty());
        return ((List<StreamList>) result).get(0).getUrl();
    }

    @Test
    public void resolvesEveryHostFormat() {
        DoooStream ds = newDoooStream();
        String[][] cases = {
                {"Vudeo", "https://vudeo.net/embed-abc.html", "https://c.example/vudeo.mp4"},
                {"Voesx", "https://voe.sx/e/voe1", "https://c.example/voe.m3u8"},
                {"StreamTape", "https://streamtape.com/e/tape1", "https://streamtape.com/get_video?id=1&expires=2&ip=3&token=t&stream=1"},
                {"MixDrop", "https://mixdrop.co/e/mix1", "https://mxcdn.net/v/abc.mp4"},
                {"Fembed", "https://fembed.com/v/fem1", "https://c.example/fem1.mp4"},
                {"MediaShore", "https://mediashore.org/f/ms1", "https://c.example/ms1.mp4"},
                {"OKru", "https://ok.ru/video/ok1", "https://c.example/ok.mp4?a=1&b=2"},
                {"VK", "https://vk.com/video_ext.php?oid=1&id=2", "https://c.example/vk240.mp4"},
                {"Vimeo", "https://vimeo.com/123", "https://c.example/vimeo.mp4"},
                {"Facebook", "https://www.facebook.com/watch/?v=1", "https://c.example/fb.mp4?a=1&b=2"},
                {"Twitter", "https://twitter.com/u/status/1585341984679469056", "https://c.example/vid/1280x720/tw.mp4"},
                {"Voot", "https://www.voot.com/shows/x/777", "https://cdnapisec.kaltura.com/p/1982551/playManifest/pt/https/f/applehttp/t/web/e/0_abc"},
                {"Dropbox", "https://www.dropbox.com/s/abc/v.mp4?dl=0", "https://www.dropbox.com/s/abc/v.mp4?dl=1"},
                {"StreamSB", "https://sbplay.example/e/1", "https://c.example/StreamSB.mp4"},
                {"YoutubeLive", "https://youtube.com/watch?v=1&t=2#x", "https://c.example/YoutubeLive.mp4"},
                {"Yandex", "https://disk.yandex.ru/i/1", "https://c.example/Yandex.mp4"},
                {"GogoAnime", "https://gogo.example/streaming.php?id=1&ep=2", "https://c.example/gogo.mp4"},
                {"GoogleDrive", "https://drive.google.com/uc?id=1&export=download", "https://gd.api.example/android/gdstream/aw%3D%3D/Zg%3D%3D"},
                {"Dailymotion", "https://www.dailymotion.com/video/x8abc", "https://c.example/dm.m3u8"},
                {"Onedrive", "https://1drv.ms/v/s!abc", "https://onedrive.live.com/download?resid=1&authkey=2"},
        };
        for (String[] c : cases) {
            // Each case message is its type name; cases run in order on one DoooStream.
            assertEquals(c[0], c[2], firstUrl(ds, c[0], c[1], false));
        }
        // With download set, Voesx gives the MP4 link instead of the HLS one.
        assertEquals("https://c.example/voe.mp4", firstUrl(ds, "Voesx", "https://voe.sx/e/voe1", true));
        assertEquals("https://c.example/vidtube-dl.mp4", firstUrl(ds, "vidtube", "https://vidtube.example/e/1", true));
        // The StreamSB entry is in the list when it is delivered.
        List<StreamList> gogo = (List<StreamList>) resolve(ds, "GogoAnime", "https://gogo.example/streaming.php?id=1&ep=2", false);
        // Index 1 is the StreamSB entry, already resolved to its stream URL when the list is
        // delivered.
        assertEquals("https://c.example/StreamSB.mp4", gogo.get(1).getUrl());
        // The ten random characters and the expiry time change on each run, so only the pattern is
        // checked.
        assertTrue(firstUrl(ds, "DoodStream", "https://dood.to/e/dood1", false)
                .matches("https://c\\.example/dood~[A-Za-z0-9]{10}\\?token=tok9&expiry=\\d+"));
    }

    @Test
    public void pageWithoutStreamCallsOnError() {
        // The page has no sources, so the lookup ends in onError rather than an empty list.
        assertEquals("error", resolve(newDoooStream(), "Vudeo", "https://vudeo.net/embed-none.html", false));
        // A failed StreamSB lookup gives onError alone, not onSuccess first.
        assertEquals("error", resolve(newDoooStream(), "GogoAnime", "https://gogo.example/gone", false));
    }

}
