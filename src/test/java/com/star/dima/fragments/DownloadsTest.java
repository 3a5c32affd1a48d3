/*
 * Drives the downloads tab of MainActivity from start to end. Each test saves a queue of
 * DownloadVideo items with DownloadQueues and opens the tab from the navigation drawer. The
 * fragment then downloads the items one by one from a MockWebServer into StorageHelper's download
 * directory. The dispatcher answers /bad with 404 and /slow with 65536 bytes, throttled on the
 * first transfer only, and every other path with 3000 bytes. The tests check the files on disk,
 * the list rows, the start/pause button's icon, the toasts, the request order, and the queue as
 * saved back after each change.
 */
package com.star.dima.fragments;

import static org.junit.Assert.*;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.star.dima.*;
import com.star.dima.downloadmm.*;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import okhttp3.mockwebserver.*;
import okio.Buffer;
import org.jetbrains.annotations.NotNull;
import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class DownloadsTest extends AppTestBase {
    private final MockWebServer server = new MockWebServer();
    private final String[] media = {Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO};
    /**
     * Counts requests for /slow so that only the first is throttled; the resume test expects a
     * count of 2.
     */
    private int slowSent;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private RecyclerView list;

    @Before
    public void serve() {
        server.setDispatcher(new Dispatcher() {
            @NotNull
            @Override
            public MockResponse dispatch(@NotNull RecordedRequest r) {
                if (r.getPath().equals("/bad")) return new MockResponse().setResponseCode(404);
                MockResponse ok = new MockResponse().setBody(new Buffer().write(new byte[r.getPath().equals("/slow") ? 65536 : 3000]));
                // The first transfer of /slow takes 13 s, so the test sees progress and pauses it
                return r.getPath().equals("/slow") && slowSent++ == 0 ? ok.throttleBody(512, 100, MILLISECONDS) : ok;
            }
        });
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /** Saves the queue, then opens the tab from the drawer as a user does. */
    private void openTab(String... items) {
        // Items are appended to whatever queue is already saved.
        DownloadQueues queues = DownloadQueues.load(RuntimeEnvironment.getApplication());
        for (String item : items) {
            DownloadVideo v = new DownloadVideo();
            v.name = item;
            // Digits are stripped from the name, so "ok1" and "ok2" both fetch /ok, while
            // "unsized" fetches /unsized and gets the 3000-byte default body.
            v.link = server.url("/" + item.replaceAll("\\d", "")).toString();
            v.type = "mp4";
            // Slow items get "65536" and "unsized" gets a null size, which the first test uses to
            // check that a download without a known size still completes; every other item gets
            // "3000".
            v.size = item.startsWith("slow") ? "65536" : item.equals("unsized") ? null : "3000";
            queues.getList().add(v);
        }
        // The queue is saved before the activity is built, so the fragment finds it when the tab
        // opens.
        queues.save(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_downloads, 0);
        // The fragment's view is attached only after the drawer's transaction runs, so this waits
        // for the list to exist.
        idleUntil(() -> main.findViewById(R.id.downloadsList) != null);
        list = main.findViewById(R.id.downloadsList);
    }

    private File file(String name) {
        // The local file takes the item's name, so "ok1" lands in ok1.mp4 although it was fetched
        // from /ok.
        return new File(new StorageHelper(main).getDownloadDirectory(), name + ".mp4");
    }

    private List<String> saved() {
        List<String> names = new ArrayList<>();
        // Reads the queue back from storage, not from the adapter, to see what the fragment
        // persisted.
        for (DownloadVideo v : DownloadQueues.load(main).getList()) names.add(v.name);
        return names;
    }

    private boolean emptyShown() {
        // The empty view being visible serves as the signal that the whole queue has finished.
        return main.findViewById(R.id.empty_progress).getVisibility() == View.VISIBLE;
    }

    @Test
    public void queueDownloadsOneByOneAndMovesOnAfterCompleteAndError() throws Exception {
        openTab("ok1", "bad", "ok2", "unsized");
        idleUntil(this::emptyShown);
        assertEquals(3000, file("ok1").length());
        assertEquals(3000, file("ok2").length());
        assertEquals(3000, file("unsized").length());
        assertFalse(file("bad").exists());
        assertTrue(ShadowToast.showedToast("Download error: HTTP response code: 404"));
        // takeRequest returns requests in arrival order, which shows the items ran in queue order
        // and the failed one did not stop the rest.
        for (String path : new String[] {"/ok", "/bad", "/ok", "/unsized"}) assertEquals(path, server.takeRequest().getPath());
        // Completed and failed items both leave the saved queue.
        idleUntil(() -> saved().isEmpty());
    }

    @Test
    public void progressShowsPauseKeepsItemDeleteAndResume() throws Exception {
        openTab("slow", "ok");
        // The status has the form "<done> / <total> NN.NN%", and waiting past 00.00% ensures some
        // bytes have arrived.
        idleUntil(() -> status(0).matches(".+ / .+ \\d\\d\\.\\d\\d%") && !status(0).endsWith(" 00.00%"));

        View fab = main.findViewById(R.id.downloadsStartPauseButton);
        fab.performClick();
        idleUntil(() -> shadowOf(((FloatingActionButton) fab).getDrawable()).getCreatedFromResId() == R.drawable.ic_play);
        // The length is sampled 200 ms after the pause and again 300 ms later. It must be below
        // full size and unchanged, so no bytes are written while paused.
        Thread.sleep(200);
        long part = file("slow").length();
        Thread.sleep(300);
        assertTrue(part < 65536 && file("slow").length() == part);
        assertEquals("slow", texts(list).get(0));
        assertEquals(2, list.getAdapter().getItemCount());

        // Deletes the second row, "ok", which is not running.
        delete(1);
        idleUntil(() -> saved().equals(List.of("slow")));
        assertEquals(1, list.getAdapter().getItemCount());

        // Without grants, the first tap only requests the media permissions; the second tap, after
        // granting, resumes.
        fab.performClick();
        assertArrayEquals(media, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(media);
        fab.performClick();
        // the answer to the first tap's request comes after the start: it must not fetch the head again
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode, media, new int[3]);
        idleUntil(this::emptyShown);
        // The resumed transfer completes the file, and slowSent of 2 counts the throttled request
        // plus the resumed one.
        assertEquals(65536, file("slow").length());
        assertFalse(file("ok").exists());
        idleUntil(() -> saved().isEmpty());
        assertEquals(2, slowSent);
    }

    @Test
    public void deletingTheRunningHeadCancelsItAndStartsTheNext() throws Exception {
        openTab("slow", "ok");
        // Waits until the head has begun writing, so the delete hits a running download.
        idleUntil(() -> file("slow").length() > 0);
        delete(0);
        idleUntil(this::emptyShown);
        assertEquals(3000, file("ok").length());
        // The cancelled head is left partial on disk.
        assertTrue(file("slow").length() < 65536);
        idleUntil(() -> saved().isEmpty());
    }

    private void delete(int position) {
        // Opens the row's menu and confirms through the positive button of the latest AlertDialog.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.download_progress_menu).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void rotatingKeepsTheTabInsteadOfRecreatingIt() {
        openTab();
        Configuration turned = new Configuration(main.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Width and height are swapped together with the orientation, so the change looks like a
        // real rotation.
        turned.screenWidthDp = turned.screenHeightDp;
        turned.screenHeightDp = main.getResources().getConfiguration().screenWidthDp;
        controller.configurationChange(turned);
        // The same instance means the activity handled the rotation itself instead of being
        // recreated.
        assertSame(main, controller.get());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof DownloadsInProgressFragment);
        // a change it does not handle, or a restore, recreates the activity and the tab with it
        controller.recreate();
        idleUntil(() -> controller.get().findViewById(R.id.empty_progress) != null);
        assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof DownloadsInProgressFragment);
    }

    private String status(int position) {
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        // Returns "" while the row is not laid out, so the wait on the status keeps polling
        // instead of failing on null.
        return row == null ? "" : ((TextView) row.itemView.findViewById(R.id.downloadProgressText)).getText().toString();
    }
}
