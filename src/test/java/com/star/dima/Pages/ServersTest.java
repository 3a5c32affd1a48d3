/*
 * Covers the server list screens and what each server row does when tapped. Serverpages is opened
 * with title, type, id and season-episode extras, and nextbeforepe is opened from a series'
 * episode list. rows() waits until the adapter holds the expected count, then lays the list out
 * through col() so its child views exist. installPlayer() registers the external player package at
 * a chosen version with the shadow package manager. dialogTitle() returns the newest alert
 * dialog's title after checking its buttons. Tests share the static baseUrl state and route the
 * site host through the stub.hosts property.
 */
package com.star.dima.Pages;

import static com.star.dima.Pages.ShowMoviePageTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import androidx.recyclerview.widget.RecyclerView;
import com.google.firebase.firestore.FirebaseFirestore;
import com.star.dima.*;
import com.star.dima.Auth.login;
import com.star.dima.Model.EpisodeExtractedModel;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ServersTest extends AppTestBase {
    /**
     * As the tests below show, MP4_ROW labels the mp4 server row, which has a visible download
     * button and plays a .mp4 file. IFRAME_ROW labels the row that opens the player's web view.
     */
    private static final String MP4_ROW = "تحميل مباشر", IFRAME_ROW = "سيرفر المشاهدة";

    /** Serverpages with the extras the home episode strip and ShowMoviePage pass. */
    private static Serverpages serverPage(String type, String id, String se) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), Serverpages.class)
                .putExtra("title", "T").putExtra("type", type).putExtra("id", id).putExtra("se", se);
        return Robolectric.buildActivity(Serverpages.class, i).setup().get();
    }

    private static RecyclerView rows(Activity page, int count) {
        RecyclerView rows = page.findViewById(R.id.serveritem);
        idleUntil(() -> rows.getAdapter().getItemCount() == count);
        // col() is called only for its measure and layout, so that getChildAt works on the
        // returned list.
        col(rows, R.id.episode);
        return rows;
    }

    private static void installPlayer(String version) {
        PackageInfo p = new PackageInfo();
        p.packageName = "wiplayer.video.player";
        p.versionName = version;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
    }

    /** The latest dialog's title; its buttons' labels are white on the dark dialog. */
    private static String dialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            Button b = dialog.getButton(button);
            // A hidden button passes; a visible one must have white text.
            assertTrue(b.getVisibility() != View.VISIBLE || b.getCurrentTextColor() == Color.WHITE);
        }
        return shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void serverListShowsAnEpisodesServersAndToastsWhenThereAreNone() {
        Serverpages page = serverPage("episodes", "301", "S1E1");
        // The header is the title extra and the se extra joined by a space: "T" and "S1E1" give "T
        // S1E1".
        assertEquals("T S1E1", text(page, R.id.namechrabar));
        assertEquals(List.of(IFRAME_ROW, MP4_ROW), col(rows(page, 2), R.id.episode));
        assertEquals(View.GONE, page.findViewById(R.id.serverprog).getVisibility());

        // A known show with no servers shows the no-servers toast, while unknown movie id 999
        // shows the load-failure toast. Both leave the list empty.
        Serverpages none = serverPage("tvshows", "201", null);
        idleUntil(() -> "لا توجد سيرفرات".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, rows(none, 0).getChildCount());
        Serverpages failed = serverPage("movies", "999", null);
        idleUntil(() -> "تعذر تحميل السيرفرات".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, rows(failed, 0).getChildCount());
    }

    @Test
    public void episodePageShowsServersAndStepsThroughTheSeason() throws Exception {
        ShowMoviePage show = open("tvshows", 201);
        RecyclerView eps = show.findViewById(R.id.epiodeslisy);
        idleUntil(() -> eps.getAdapter().getItemCount() == 2);
        // Laying out the episode list gives it child views, so its first row can be clicked.
        col(eps, R.id.epeseaso);
        eps.getChildAt(0).performClick();
        nextbeforepe page = next(show, nextbeforepe.class);
        View back = page.findViewById(R.id.backarr), next = page.findViewById(R.id.next);

        assertEquals(" الحلقة 1 - 1", text(page, R.id.namechrabar));
        assertEquals(List.of(IFRAME_ROW, MP4_ROW), col(rows(page, 2), R.id.episode));
        // On a two-episode season, back is hidden on the first episode and next on the last.
        assertEquals(View.INVISIBLE, back.getVisibility());
        assertEquals(View.VISIBLE, next.getVisibility());
        next.performClick();
        assertEquals(" الحلقة 1 - 2", text(page, R.id.namechrabar));
        // Episode 1 - 2 has only the iframe server, so a one-row list tells it apart from 1 - 1's
        // two rows.
        assertEquals(List.of(IFRAME_ROW), col(rows(page, 1), R.id.episode));
        assertEquals(View.INVISIBLE, next.getVisibility());
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        assertEquals(" الحلقة 1 - 1", text(page, R.id.namechrabar));
        rows(page, 2);

        // 1 - 1's page, held back, arrives only after the user has stepped on to 1 - 2
        next.performClick();
        rows(page, 1);
        // stub.hosts sends moviehub.example requests to a local ServerSocket on a free port.
        // Clicking back asks for 1 - 1, and accept blocks until that request arrives and is held
        // open.
        try (ServerSocket hold = new ServerSocket(0)) {
            System.setProperty("stub.hosts", "moviehub.example=http://127.0.0.1:" + hold.getLocalPort());
            back.performClick();
            Socket held = hold.accept();
            pointAppAtSite();
            // next is clicked while 1 - 1's request is still held, and 1 - 2's single row loads
            // before the held request is answered.
            next.performClick();
            RecyclerView rv = rows(page, 1);
            held.getInputStream().read(new byte[4096]);
            // The late reply is a page whose alternate JSON link names episode 301, the id that
            // showed two servers above. Connection: close and shutdownOutput end the response so
            // the app can read the whole body.
            held.getOutputStream().write(("HTTP/1.1 200 OK\r\nConnection: close\r\n\r\n<link rel=alternate "
                    + "type=application/json href=https://moviehub.example/wp-json/wp/v2/episodes/301>").getBytes());
            held.shutdownOutput();
            long end = System.currentTimeMillis() + 2000;
            // The wait ends on any change of count or after 2000 ms. The count must still be 1, so
            // 1 - 1's late answer must not replace 1 - 2's list.
            idleUntil(() -> rv.getAdapter().getItemCount() != 1 || System.currentTimeMillis() > end);
            assertEquals(1, rv.getAdapter().getItemCount());
        }
    }

    @Test
    public void watchLaterTogglesItsDocForSignedInUsersAndCommentsOpen() throws Exception {
        String link = "https://moviehub.example/episodes/desert-winds-2x1/";
        // episodes is shared static state. It is cleared and given one entry, so position 0 is
        // both the first and the last episode, which hides both next and back.
        baseUrl.episodes.clear();
        baseUrl.episodes.add(new EpisodeExtractedModel("2 - 1", "مسلسل Desert Winds", link, "", "https://img/e.jpg"));
        signOut();
        nextbeforepe page = Robolectric.buildActivity(nextbeforepe.class, new Intent()
                .putExtra("moviegoer", "tv").putExtra("id", link).putExtra("Current_List_Position", "0")).setup().get();
        // This episode has only the mp4 server.
        assertEquals(List.of(MP4_ROW), col(rows(page, 1), R.id.episode));
        assertEquals(View.INVISIBLE, page.findViewById(R.id.next).getVisibility());
        assertEquals(View.INVISIBLE, page.findViewById(R.id.backarr).getVisibility());

        page.findViewById(R.id.laterlike).performClick();
        // Signed out, the watch-later button opens login instead of saving.
        assertEquals(login.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        String uid = signIn();
        page.findViewById(R.id.laterlike).performClick();
        // The icon's resource shows the state: heartfill once a watchlater doc exists for the
        // user, and heart again after the second tap deletes it.
        idleUntil(() -> icon(page, R.id.laterlike) == R.drawable.heartfill);
        var saved = FirebaseFirestore.getInstance().collection("watchlater").whereEqualTo("userId", uid);
        var doc = saved.get().getResult().iterator().next();
        // The doc takes link, episode number and title from the episodes entry at the given list
        // position.
        assertEquals(link, doc.getString("link"));
        assertEquals("2 - 1", doc.getString("episodeNumber"));
        assertEquals("مسلسل Desert Winds", doc.getString("title"));
        page.findViewById(R.id.laterlike).performClick();
        idleUntil(() -> icon(page, R.id.laterlike) == R.drawable.heart);
        assertTrue(saved.get().getResult().isEmpty());

        page.findViewById(R.id.comentgo).performClick();
        Intent comments = shadowOf(page).getNextStartedActivity();
        assertEquals(Commentspage.class.getName(), comments.getComponent().getClassName());
        // Comments open with the episode link as the link extra.
        assertEquals(link, comments.getStringExtra("link"));
    }

    @Test
    public void playChecksThePlayerIsInstalledAtTheWorkingVersion() {
        Serverpages page = serverPage("movies", "101", null);
        // Movie 101's second row is the mp4 server, and only that row shows a download button.
        View mp4 = rows(page, 2).getChildAt(1);
        assertEquals(View.VISIBLE, mp4.findViewById(R.id.download_epe).getVisibility());
        mp4.findViewById(R.id.see_epe).performClick();
        // With no player installed, play shows the player-required dialog, and the dialog stays
        // showing.
        assertEquals("تطبيق البلاير مطلوب", dialogTitle());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        installPlayer("1.0");
        mp4.findViewById(R.id.see_epe).performClick();
        assertEquals("تطبيق البلاير غير محدث", dialogTitle());
        // Version "1.0" gives a different title and starts nothing. Only
        // baseUrl.WORKED_PLAYER_VERSION launches playback.
        assertNull(shadowOf(page).getNextStartedActivity());

        installPlayer(baseUrl.WORKED_PLAYER_VERSION);
        mp4.findViewById(R.id.see_epe).performClick();
        Intent play = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("wiplayer.video.player", play.getPackage());
        // Playback is an ACTION_VIEW intent sent to the player package, with the .mp4 file URL as
        // its data.
        assertEquals(Uri.parse(site.baseUrl() + "/files/the-last-caravan.mp4"), play.getData());
    }

    @Test
    public void iframeOpensThePlayersWebViewAndDownloadNeedsSignIn() throws Exception {
        installPlayer(baseUrl.WORKED_PLAYER_VERSION);
        Serverpages page = serverPage("movies", "101", null);
        RecyclerView rows = rows(page, 2);
        View iframe = rows.getChildAt(0), mp4 = rows.getChildAt(1);
        assertEquals(View.GONE, iframe.findViewById(R.id.download_epe).getVisibility());
        iframe.findViewById(R.id.see_epe).performClick();
        Intent web = shadowOf(page).getNextStartedActivity();
        assertEquals("wiplayer.video.player.ui.player.WebViewPlayerActivity", web.getComponent().getClassName());
        // With the player installed, the iframe row opens the player's WebViewPlayerActivity with
        // the embed URL as the streamUrl extra.
        assertEquals("https://embed.example/e/m101", web.getStringExtra("streamUrl"));

        signOut();
        mp4.findViewById(R.id.download_epe).performClick();
        // Download needs a signed-in user: signed out it opens login.
        assertEquals(login.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        signIn();
        mp4.findViewById(R.id.download_epe).performClick();
        Intent download = shadowOf(page).getNextStartedActivity();
        assertEquals("wiplayer.video.player.OPEN_DOWNLOAD_ACTIVITY", download.getAction());
        // Signed in, download sends OPEN_DOWNLOAD_ACTIVITY with the same file URL as the url
        // extra.
        assertEquals(site.baseUrl() + "/files/the-last-caravan.mp4", download.getStringExtra("url"));
    }
}
