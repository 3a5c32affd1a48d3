/*
 * Drives MainActivity under Robolectric through four areas: drawer navigation, the home sections
 * filled from the site, the TV-show search panel and the notification bell. Each test builds a
 * fresh activity with start(). shown() reads which fragment is on screen. settle() moves the
 * drawer's slide forward, because no frames are drawn. Click results are read from the intents
 * Robolectric records and from the shared baseUrl.movieINFO, whose id is checked after each click
 * that opens a page.
 */
package com.star.dima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.star.dima.Pages.NotificationActivity;
import com.star.dima.Pages.Serverpages;
import com.star.dima.Pages.ShowMoviePage;
import com.star.dima.fragments.*;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTestBase {

    /**
     * setup() takes the activity through create, start, resume and visible, so its views and first
     * fragment exist before any lookup.
     */
    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Idling the main looper first runs pending fragment transactions. Without it,
     * findFragmentById would still return the fragment shown before a menu action.
     */
    private static Object shown(MainActivity a) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** No frames are drawn here: computeScroll runs the drawer's slide as drawing would. */
    private static void settle(DrawerLayout drawer, boolean open) {
        idleUntil(() -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.START) == open;
        });
    }

    @Test
    public void drawerShowsHomeFirstThenEachTab() {
        MainActivity a = start();
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        assertTrue(shown(a) instanceof home);
        a.findViewById(R.id.opendraw).performClick();
        settle(drawer, true);

        NavigationView nav = a.findViewById(R.id.nav_view);
        // ids and tabs are parallel arrays: firing ids[i] must show an instance of tabs[i], so
        // both must keep the same order and length. nav_home is last, so the loop ends back on
        // home.
        int[] ids = {R.id.nav_movies, R.id.nav_tvs, R.id.nav_search, R.id.nav_favourites,
                R.id.nav_watchlater, R.id.nav_downloads, R.id.nav_settings, R.id.nav_home};
        Class<?>[] tabs = {Movies.class, Tvs.class, Search.class, FavouritesFragment.class,
                watchlater.class, DownloadsInProgressFragment.class, Settings.class, home.class};
        for (int i = 0; i < ids.length; i++) {
            nav.getMenu().performIdentifierAction(ids[i], 0);
            assertEquals(tabs[i], shown(a).getClass());
            // Picking an item closes the drawer, and waiting until it is fully closed keeps the
            // next pick from landing mid-slide.
            settle(drawer, false);
        }
    }

    @Test
    public void homeListsOpenTheirItemsAndRefreshRefetches() throws Exception {
        MainActivity a = start();
        ViewPager slider = a.findViewById(R.id.viewpager);
        RecyclerView episodes = a.findViewById(R.id.lastepisodes_rv);
        RecyclerView shows = a.findViewById(R.id.tvshows_rv);
        RecyclerView movies = a.findViewById(R.id.movis_rv);
        // All four sections fill asynchronously from the site. The condition waits for the
        // slider's adapter and for at least one laid-out row in each list before anything is
        // counted.
        idleUntil(() -> slider.getAdapter() != null && episodes.getChildCount() > 0
                && shows.getChildCount() > 0 && movies.getChildCount() > 0);

        assertEquals(10, slider.getAdapter().getCount());
        // The indicator holds its dots in an inner ViewGroup, its first child, so the dot count is
        // read there and must match the slider's 10 pages.
        ViewGroup dots = (ViewGroup) ((ViewGroup) a.findViewById(R.id.dots_indicator)).getChildAt(0);
        assertEquals(10, dots.getChildCount());
        assertEquals(6, episodes.getAdapter().getItemCount());
        assertEquals(3, shows.getAdapter().getItemCount());
        assertEquals(10, movies.getAdapter().getItemCount());

        // newest episode first: The Old Quarter 1x1 (306)
        View ep = episodes.getChildAt(0);
        assertTrue(texts(ep).containsAll(java.util.Arrays.asList("S1 E1", "The Old Quarter")));
        ep.performClick();
        // getNextStartedActivity removes the intent it returns, so each click's intent is read
        // exactly once.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Serverpages.class.getName(), i.getComponent().getClassName());
        assertEquals("The Old Quarter", i.getStringExtra("title"));
        assertEquals("306", i.getStringExtra("id"));
        assertEquals("episodes", i.getStringExtra("type"));
        // Both extras are strings: the first row gives position "0", and episode 1x1 gives "S1E1".
        assertEquals("0", i.getStringExtra("Current_List_Position"));
        assertEquals("S1E1", i.getStringExtra("se"));

        // expected[k] is the movieINFO id after clicking items[k]. The first show row opens 203,
        // and the first movie row and the first slider page both open 112.
        int[] expected = {203, 112, 112};
        View[] items = {shows.getChildAt(0), movies.getChildAt(0), slider.getChildAt(0)};
        for (int k = 0; k < items.length; k++) {
            items[k].performClick();
            assertEquals(ShowMoviePage.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
            assertEquals(expected[k], baseUrl.movieINFO.getId());
        }
        assertEquals("فيلم The Quiet Orchard 2024 مترجم", ((TextView) slider.getChildAt(0).findViewById(R.id.slider_title)).getText().toString());

        // pull to refresh: every section gets a new adapter from the refetched data
        Object[] before = {slider.getAdapter(), episodes.getAdapter(), shows.getAdapter(), movies.getAdapter()};
        SwipeRefreshLayout swipe = a.findViewById(R.id.swiptorefresh);
        // SwipeRefreshLayout has no public getter for its listener. Reflection reads the private
        // mListener field so onRefresh can be called as a pull gesture would call it.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        // Refreshing is switched on first, so the later check that it is off shows that the
        // refresh path turns it off itself.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
        // Each section is compared by identity with its old adapter, which shows it was given a
        // new adapter after the refetch.
        idleUntil(() -> slider.getAdapter() != before[0] && episodes.getAdapter() != before[1]
                && shows.getAdapter() != before[2] && movies.getAdapter() != before[3] && !swipe.isRefreshing());
        assertEquals(10, movies.getAdapter().getItemCount());
    }

    @Test
    public void tvShowSearchPanel() {
        MainActivity a = start();
        View panel = a.findViewById(R.id.searchpage), content = a.findViewById(R.id.swiptorefresh);
        View open = a.findViewById(R.id.search_btn), close = a.findViewById(R.id.search_closr);
        View progress = a.findViewById(R.id.progressm);
        EditText box = a.findViewById(R.id.search_bar);
        RecyclerView results = a.findViewById(R.id.recentepisod_rv);
        // The bell's position is read from its parent container. Its left edge must lie right of
        // the menu button, and it is recorded now so it can be compared after a search.
        View bell = (View) a.findViewById(R.id.notifacations).getParent();
        int bellLeft = bell.getLeft();
        assertTrue(bellLeft > a.findViewById(R.id.opendraw).getRight());

        // Opening shows the panel and close button and hides the content and the open button.
        // Closing at the end reverses all four.
        open.performClick();
        assertTrue(panel.isShown() && close.isShown());
        assertFalse(content.isShown() || open.isShown());

        box.setText("caravan"); // a movie title: tvshows only, so nothing
        // A search with no hits still hides the progress view once it ends, and that is the only
        // signal to wait on, since the list stays empty.
        idleUntil(() -> progress.getVisibility() == View.GONE);
        assertEquals(0, results.getAdapter().getItemCount());
        assertEquals(bellLeft, bell.getLeft()); // the bell stays clear of the menu button

        box.setText("harbor");
        // "harbor" must give exactly one row, the show whose page sets id 202.
        idleUntil(() -> results.getChildCount() == 1);
        assertTrue(texts(results).contains("مسلسل Harbor Lights"));
        results.getChildAt(0).performClick();
        assertEquals(ShowMoviePage.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(202, baseUrl.movieINFO.getId());

        box.setText("");
        // Clearing the text empties the results at once, with no wait, so an empty query is
        // handled without a request.
        assertEquals(0, results.getAdapter().getItemCount());

        close.performClick();
        assertTrue(content.isShown() && open.isShown());
        assertFalse(panel.isShown() || close.isShown());
    }

    @Test
    public void searchPanelOfAViewMadeAgainShowsOnlyTheCurrentTextsHits() throws Exception {
        // ListsTest.lateSite supplies the site for this test. Per the trailing comment, its shows
        // are movies, which is why the movie title "sinai" gets a hit here.
        okhttp3.mockwebserver.MockWebServer late = ListsTest.lateSite(); // shows are movies here
        MainActivity a = start();
        a.findViewById(R.id.search_btn).performClick();
        // remakeView rebuilds the activity's view. The search button is then clicked again on the
        // new view, so the panel under test is bound to the recreated view.
        ListsTest.remakeView(a);
        a.findViewById(R.id.search_btn).performClick();
        EditText box = a.findViewById(R.id.search_bar);
        RecyclerView results = a.findViewById(R.id.recentepisod_rv);
        box.setText("s"); // answered after the next text's request
        box.setText("sinai");
        idleUntil(() -> results.getAdapter().getItemCount() == 1);
        // After the one hit for "sinai" arrives, a further 800 ms gives the slower reply for "s"
        // time to land. The count must still be 1, so that stale reply must not overwrite newer
        // results.
        ListsTest.pause(800);
        assertEquals(1, results.getAdapter().getItemCount());
        box.setText("harbor"); // no movie
        // A later query with no hits must empty the list again.
        idleUntil(() -> results.getAdapter().getItemCount() == 0);
        late.shutdown();
    }

    @Test
    public void notificationBadgeAndBell() {
        MainActivity a = start();
        // With no stored count, the badge is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.notification_badge).getVisibility());
        a.findViewById(R.id.notifacations).performClick();
        next(a, NotificationActivity.class);

        // The count is stored under notification_count in the AppPrefs preferences. commit writes
        // it synchronously, so the second activity started right after reads 4 and shows it on the
        // badge.
        a.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit().putInt("notification_count", 4).commit();
        TextView badge = start().findViewById(R.id.notification_badge);
        assertTrue(badge.isShown());
        assertEquals("4", badge.getText().toString());
    }
}
