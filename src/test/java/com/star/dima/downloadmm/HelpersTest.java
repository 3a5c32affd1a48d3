/*
 * Exercises the download helpers against a local MockWebServer. Before each test its dispatcher is
 * set to serve a 5000-byte body at /v.mp4, two script pages holding sources arrays, and 404 for
 * every other path. The download button handler is driven through Robolectric's permission and
 * DownloadManager shadows. The PLAY_FILE receiver is checked through the application's
 * started-activity queue and its toasts, and the size getter and link extractor through their
 * callbacks. Asynchronous results are awaited with idleUntil on a condition such as a callback
 * having stored its value, and the server is shut down after each test.
 */
package com.star.dima.downloadmm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import com.star.dima.AppTestBase;
import com.star.dima.MainActivity;
import com.star.dima.tolls.FileSizeGetter;
import com.star.dima.tolls.LinkExtractoruploadws;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;
import okhttp3.mockwebserver.*;
import okio.Buffer;
import org.jetbrains.annotations.NotNull;
import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class HelpersTest extends AppTestBase {
    private final MockWebServer server = new MockWebServer();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void serve() {
        // Responses are picked by exact path. /page has a first script with no sources, then two
        // scripts with sources, so the extractor test's expectation of v1 shows that the first
        // match wins. /quoted uses single quotes, and that test expects "No link found" for it.
        server.setDispatcher(new Dispatcher() {
            @NotNull
            @Override
            public MockResponse dispatch(@NotNull RecordedRequest r) {
                switch (r.getPath()) {
                    // 5000 zero bytes, which the size test expects back as 5000L.
                    case "/v.mp4": return new MockResponse().setBody(new Buffer().write(new byte[5000]));
                    case "/page": return new MockResponse().setBody("<script>var a = 1;</script><script>"
                            + "jwplayer().setup({sources: [\"https://cdn.example/v1.mp4\"]});</script>"
                            + "<script>x({sources: [\"https://cdn.example/v2.mp4\"]})</script>");
                    case "/quoted": return new MockResponse().setBody("<script>x({sources: ['https://cdn.example/v.mp4']})</script>");
                    default: return new MockResponse().setResponseCode(404);
                }
            }
        });
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    @Test
    public void downloadButtonAsksStoragePermissionThenEnqueuesIntoDownloadFolder() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The launcher's callback does nothing; permissions are granted through the shadow
        // application instead of by answering this request.
        ActivityResultLauncher<String[]> launcher = a.getActivityResultRegistry()
                .register("p", new ActivityResultContracts.RequestMultiplePermissions(), r -> { });
        DownloadButtonHandler handler = new DownloadButtonHandler(a, launcher);
        String url = server.url("/v.mp4").toString();
        String[] media = {Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_AUDIO};

        // Without grants the handler asks for all three media permissions in one request and
        // contacts the server zero times.
        handler.checkPermissionAndDownload(url, "Show", "S1");
        assertArrayEquals(media, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        assertEquals(0, server.getRequestCount());

        shadowOf(app).grantPermissions(media);
        handler.checkPermissionAndDownload(url, "Show", "S1");
        DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        // The shadow DownloadManager only records requests, so the single server hit counted next
        // comes from the handler's own call to the URL.
        idleUntil(() -> shadowOf(dm).getRequestCount() == 1);
        assertEquals(1, server.getRequestCount());
        try (Cursor c = dm.query(new DownloadManager.Query())) {
            assertTrue(c.moveToFirst());
            assertEquals(url, c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI)));
            // The description joins title and episode as "تحميل <title> - <episode>".
            assertEquals("تحميل Show - S1", c.getString(c.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION)));
            // The destination is "<title>_<episode>.mp4" in StorageHelper's download directory,
            // here Show_S1.mp4.
            File dest = new File(new StorageHelper(a).getDownloadDirectory(), "Show_S1.mp4");
            assertEquals(Uri.fromFile(dest).toString(), c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
            // failing before any size is known ends the handler's polling thread
            shadowOf(shadowOf(dm).getRequest(c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID))))
                    .setStatus(DownloadManager.STATUS_FAILED);
        }
        // Waits until no thread has monitorDownloadProgress on its stack any more.
        idleUntil(() -> !polling());
        // Cancelling removes the enqueued request, so the shadow's request count drops from 1 to
        // 0.
        handler.cancelDownload();
        assertEquals(0, shadowOf(dm).getRequestCount());
    }

    /**
     * True while any live thread has a frame of a method named monitorDownloadProgress. Only the
     * method name is matched, whatever its class.
     */
    private static boolean polling() {
        return Thread.getAllStackTraces().values().stream().flatMap(java.util.Arrays::stream)
                .anyMatch(e -> e.getMethodName().equals("monitorDownloadProgress"));
    }

    @Test
    public void receiverOpensPlayerOnPlayFileBroadcast() {
        // Fails until playFile adds FLAG_ACTIVITY_NEW_TASK: a receiver's context is no Activity
        // (DownloadButtonHandler.java:233 throws AndroidRuntimeException).
        app.sendBroadcast(new Intent("PLAY_FILE").setPackage(app.getPackageName()));
        // The broadcast just above carries no filepath, and the assertNull below shows that only
        // this one starts an activity.
        app.sendBroadcast(new Intent("PLAY_FILE").setPackage(app.getPackageName()).putExtra("filepath", "/d/Show_S1.mp4"));
        // The condition is already true, so this only lets the main looper deliver the queued
        // broadcasts.
        idleUntil(() -> true);
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("wiplayer.video.player", play.getPackage());
        assertEquals("/d/Show_S1.mp4", play.getDataString());
        assertNull(shadowOf(app).getNextStartedActivity());

        // With checkActivities on, startActivity throws ActivityNotFoundException when nothing
        // resolves the intent, which leads the receiver to show the toast.
        shadowOf(app).checkActivities(true); // no player installed: a toast, as the context is no Activity
        app.sendBroadcast(new Intent("PLAY_FILE").setPackage(app.getPackageName()).putExtra("filepath", "/d/a.mp4"));
        idleUntil(() -> true);
        assertEquals("تطبيق البلاير مطلوب", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileSizeGetterGivesLengthOrHttpError() {
        // AtomicReference makes values set by callbacks on another thread visible to the test
        // thread.
        AtomicReference<Object> size = new AtomicReference<>();
        AtomicReference<Object> error = new AtomicReference<>();
        FileSizeGetter getter = new FileSizeGetter();
        // Both lookups share one getter: /v.mp4 should reach onFileSizeObtained, and /missing
        // should reach onError.
        for (String path : new String[] {"/v.mp4", "/missing"}) {
            getter.getFileSizeFromURL(server.url(path).toString(), new FileSizeGetter.FileSizeCallback() {
                public void onFileSizeObtained(Long s) { size.set(s); }
                public void onError(Exception e) { error.set(e.getMessage()); }
            });
        }
        idleUntil(() -> error.get() != null);
        assertEquals(5000L, size.get());
        // The error message has the form "HTTP response code: <code>".
        assertEquals("HTTP response code: 404", error.get());
    }

    @Test
    public void linkExtractorGivesFirstSourcesLinkOrNoLinkOrError() {
        String[] paths = {"/page", "/quoted", "/missing"};
        // There are four slots: three server paths and a malformed URL. Each callback writes its
        // own index, copied into n because a lambda can only capture an effectively final local.
        String[] results = new String[4];
        LinkExtractoruploadws extractor = new LinkExtractoruploadws();
        for (int i = 0; i < 3; i++) {
            int n = i;
            extractor.fetchAndExtractLink(server.url(paths[i]).toString(), link -> results[n] = link);
        }
        // "no-url" has no scheme, so the extractor answers with its "Error: " text and no request
        // is sent.
        extractor.fetchAndExtractLink("no-url", link -> results[3] = link);
        idleUntil(() -> results[3] != null);
        assertEquals("https://cdn.example/v1.mp4", results[0]);
        assertEquals("No link found", results[1]);
        assertTrue(results[2], results[2].startsWith("Error: "));
        assertTrue(results[3], results[3].startsWith("Error: "));
    }
}
