/*
 * Drives MainActivity's navigation drawer to the favourites and watch-later tabs and checks what
 * their shared grid, recentepisod_rv, lists for documents saved in the likes and watchlater
 * collections. Each test saves documents for the signed-in uid plus one for another user id, and
 * the expected counts leave that other document out. tab() opens a fresh activity on a menu item.
 * rebuilt() recreates the shown tab's view to check that the list fills again.
 */
package com.star.dima.fragments;

import static com.star.dima.Pages.ShowMoviePageTest.col;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.firestore.FirebaseFirestore;
import com.star.dima.*;
import com.star.dima.Pages.nextbeforepe;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SavedListsTest extends AppTestBase {

    /**
     * Each call builds a new activity, so no state from a previous tab carries over; idling the
     * main looper runs the work posted by the menu action before the caller looks up views.
     */
    private static MainActivity tab(int item) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Rebuilds the shown tab's view on the same fragment, as coming back from the back stack does. */
    private static RecyclerView rebuilt(MainActivity main) {
        FragmentManager fm = main.getSupportFragmentManager();
        Fragment tab = fm.findFragmentById(R.id.fragment_container);
        // Detaching and then attaching with commitNow destroys and recreates the fragment's view
        // at once while keeping the same fragment instance, so the grid returned below belongs to
        // the new view.
        fm.beginTransaction().detach(tab).commitNow();
        fm.beginTransaction().attach(tab).commitNow();
        return main.findViewById(R.id.recentepisod_rv);
    }

    private static void save(String collection, Map<String, Object> doc) {
        FirebaseFirestore.getInstance().collection(collection).add(doc);
    }

    @Test
    public void favouritesLoadEachLikedMovieAndShowById() throws Exception {
        signOut();
        tab(R.id.nav_favourites);
        // This is checked while signed out and before signIn, so the toast is the only result and
        // the later tab call sees a user.
        assertEquals("You must log in first", ShadowToast.getTextOfLatestToast());

        String uid = signIn();
        // Two likes for this uid, a movie and a tv item, and one for "someone" that must not show,
        // so two items are expected.
        save("likes", Map.of("userId", uid, "itemId", "104", "itemType", "movie", "liked", true));
        save("likes", Map.of("userId", uid, "itemId", "202", "itemType", "tv", "liked", true));
        save("likes", Map.of("userId", "someone", "itemId", "105", "itemType", "movie", "liked", true));
        MainActivity main = tab(R.id.nav_favourites);
        showsBothLiked(main.findViewById(R.id.recentepisod_rv));
        // After the view is recreated, the same two titles must be loaded again.
        showsBothLiked(rebuilt(main));
    }

    private static void showsBothLiked(RecyclerView grid) throws Exception {
        // Two items are expected, because the like saved for "someone" must be left out.
        idleUntil(() -> grid.getAdapter().getItemCount() == 2);
        Thread.sleep(500); // lets any further detail answers arrive
        // This runs after the sleep, so main-thread work posted by late answers is handled before
        // the titles are read.
        idleUntil(() -> true);
        List<String> titles = new ArrayList<>(col(grid, R.id.anime_name));
        // Sorting makes the check independent of the order in which the two items finish loading.
        Collections.sort(titles);
        assertEquals(List.of("فيلم Salt and Honey 2021 مترجم", "مسلسل Harbor Lights"), titles);
    }

    @Test
    public void watchLaterListsTheSavedEpisodes() throws Exception {
        String uid = signIn(), link = "https://moviehub.example/episodes/harbor-lights-1x2/";
        save("watchlater", Map.of("userId", uid, "title", "مسلسل Harbor Lights", "link", link,
                "imageUrl", "https://img/e.jpg", "episodeNumber", "1 - 2", "liked", true));
        // This entry has the same link but belongs to another user, so exactly one item must
        // appear.
        save("watchlater", Map.of("userId", "someone", "title", "x", "link", link, "episodeNumber", "9"));
        MainActivity main = tab(R.id.nav_watchlater);
        RecyclerView grid = main.findViewById(R.id.recentepisod_rv);
        idleUntil(() -> grid.getAdapter().getItemCount() == 1);
        assertEquals(List.of("1 - 2"), col(grid, R.id.epeseaso));
        assertEquals(List.of("مسلسل Harbor Lights"), col(grid, R.id.cattoonname));

        // Clicking the only item must open nextbeforepe, with the saved link passed as the "id"
        // extra.
        grid.getChildAt(0).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(nextbeforepe.class.getName(), open.getComponent().getClassName());
        assertEquals(link, open.getStringExtra("id"));

        RecyclerView again = rebuilt(main);
        idleUntil(() -> true);
        // The recreated view must show the episode label again.
        assertEquals(List.of("1 - 2"), col(again, R.id.epeseaso));
    }
}
