/*
 * Tests NotificationController's saved list and its per-type record of seen ids, then the bell
 * screen that shows the list. post() fetches a post from the site's WordPress REST path and parses
 * it with Gson into the given model class. movie() wraps such a post in a NotificationData with an
 * id and type. ids() turns the saved list into type-plus-id strings, so order and duplicates can
 * be checked in one assertion.
 */
package com.star.dima.Pages;

import static org.junit.Assert.*;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.Gson;
import com.star.dima.*;
import com.star.dima.Model.*;
import com.star.dima.ViewModels.NotificationController;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class NotificationsTest extends AppTestBase {
    private final NotificationController controller = new NotificationController(RuntimeEnvironment.getApplication());

    /** A post as the site serves it, read with Gson as the app reads it. */
    private static <T> T post(String path, Class<T> type) throws Exception {
        // try-with-resources closes the response once the body has been read.
        try (okhttp3.Response r = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
                .url(site.baseUrl() + "/wp-json/wp/v2/" + path).build()).execute()) {
            return new Gson().fromJson(r.body().string(), type);
        }
    }

    private static NotificationData movie(int id, String type) throws Exception {
        return new NotificationData("" + id, type, post(type + "s/" + id, MovieModel.class), null);
    }

    private List<String> ids() {
        List<String> ids = new ArrayList<>();
        for (NotificationData n : controller.getNotifications()) ids.add(n.getType() + n.getId());
        return ids;
    }

    @Test
    public void controllerKeepsNewestTenWithoutDuplicatesAndSeenIdsPerType() throws Exception {
        // Movies 101 to 112 are saved, then a second 105 with no model, then a tvshow with id 112.
        // The result keeps ten entries, newest first: tvshow112, then movie112 down to movie104.
        // So the type is part of the identity, the repeated 105 adds nothing, and 101 to 103 fall
        // off.
        for (int i = 1; i <= 12; i++) controller.saveNotification(movie(100 + i, "movie"));
        controller.saveNotification(new NotificationData("105", "movie", null, null));
        controller.saveNotification(new NotificationData("112", "tvshow", post("tvshows/201", MovieModel.class), null));
        List<String> ids = ids();
        assertEquals(10, ids.size());
        assertEquals(List.of("tvshow112", "movie112", "movie111", "movie110"), ids.subList(0, 4));
        assertEquals("movie104", ids.get(9));
        // Index 8 is movie105. Its model is still set, so the later duplicate with a null model
        // did not replace it.
        assertNotNull(controller.getNotifications().get(8).getMovieModel());

        controller.saveLastNotification("movie", "a");
        // Seen ids are kept per type: "a" marked for movie is no longer new for movie but is still
        // new for tvshow.
        assertTrue(!controller.isNewContent("movie", "a") && controller.isNewContent("tvshow", "a"));
        for (int i = 1; i <= 11; i++) controller.saveLastNotification("movie", "" + i);
        // seen starts at 1 if "a" is still remembered for movie, else 0. The loop then adds each
        // of "1" to "11" that is still remembered.
        int seen = controller.isNewContent("movie", "a") ? 0 : 1;
        for (int i = 1; i <= 11; i++) if (!controller.isNewContent("movie", "" + i)) seen++;
        // Exactly ten of the twelve movie ids are still reported as seen, and the last one saved,
        // "11", is one of them.
        assertEquals(10, seen);
        assertTrue(!controller.isNewContent("movie", "11"));
    }

    @Test
    public void bellListsNotificationsAndTapMarksReadAndOpensItem() throws Exception {
        controller.saveNotification(movie(101, "movie"));
        EpisodeHomeModel ep = post("episodes/302", EpisodeHomeModel.class);
        // Three items are saved in this order: movie 101, episode 302 with only an episode model,
        // and tvshow 201.
        controller.saveNotification(new NotificationData("302", "episode", null, ep));
        controller.saveNotification(movie(201, "tvshow"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.notifacations).performClick();
        NotificationActivity page = next(main, NotificationActivity.class);
        RecyclerView rv = page.findViewById(R.id.notifications_rv);
        idleUntil(() -> rv.getChildCount() == 3);
        // Rows are newest first, and each gives a kind header followed by its title, so the tvshow
        // comes first and the movie last.
        assertEquals(List.of("مسلسل جديد", "مسلسل Desert Winds", "حلقة جديدة", "Desert Winds - S1 E2", "فيلم جديد", "فيلم The Last Caravan 2019 مترجم"),
                texts(rv));

        // Position 2 is movie 101, the first one saved.
        rv.findViewHolderForAdapterPosition(2).itemView.performClick();
        // A tapped row's background turns to background_dialog_black, while the untapped episode
        // row at position 1 keeps bg5. Read state is kept by id, so only 101 is read.
        idleUntil(() -> color(rv, 2) == page.getColor(R.color.background_dialog_black));
        assertEquals(page.getColor(R.color.bg5), color(rv, 1));
        assertTrue(controller.isRead("101") && !controller.isRead("302"));
        assertEquals(101, baseUrl.movieINFO.getId());
        // The tap sets movieINFO to post 101 and opens ShowMoviePage showing its title.
        assertTrue(texts(next(page, ShowMoviePage.class).getWindow().getDecorView()).contains("The Last Caravan"));

        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        Serverpages servers = next(page, Serverpages.class);
        assertEquals("302", servers.getIntent().getStringExtra("id"));
        // The episode row opens Serverpages with id 302 and a header joining the show name and
        // S1E2.
        assertTrue(texts(servers.getWindow().getDecorView()).contains("Desert Winds S1E2"));
    }

    /**
     * Reads a row's background colour. The row must be bound and its background a ColorDrawable,
     * or the cast throws.
     */
    private static int color(RecyclerView rv, int position) {
        View row = rv.findViewHolderForAdapterPosition(position).itemView;
        return ((ColorDrawable) row.getBackground()).getColor();
    }
}
