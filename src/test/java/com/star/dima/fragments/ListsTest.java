/*
 * Checks the movies, TV shows and search tabs of MainActivity against site data. open picks a tab
 * from the drawer and waits for its list, and title scrolls a RecyclerView until a row is bound
 * and reads its name. Paging is driven by scrolling to the end and search by typing into
 * search_bar. The tests expect 10 movies on the first page, 2 on the second, and an empty third
 * page. lateSite puts a delaying proxy in front of the site, so the answer to an older search text
 * arrives after the answer to a newer one.
 */
package com.star.dima.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.star.dima.AppTestBase;
import com.star.dima.MainActivity;
import com.star.dima.R;
import com.star.dima.Pages.ShowMoviePage;
import com.star.dima.baseUrl;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ListsTest extends AppTestBase {

    private static MainActivity open(int tab) {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(tab, 0);
        // The movies and shows tabs use recentepisod_rv, and the search tab uses
        // recycler_view_movies.
        idleUntil(() -> a.findViewById(R.id.recentepisod_rv) != null || a.findViewById(R.id.recycler_view_movies) != null);
        return a;
    }

    private static String title(RecyclerView rv, int position) {
        // The row may be off screen and so not bound yet, which is why the list is scrolled and
        // the wait repeated until a holder exists.
        rv.scrollToPosition(position);
        idleUntil(() -> rv.findViewHolderForAdapterPosition(position) != null);
        return ((TextView) rv.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.anime_name)).getText().toString();
    }

    /**
     * The site behind a proxy that answers the search "s" and first pages 600 ms late, and serves
     * the movies for the shows too (more than one page of them).
     */
    public static MockWebServer lateSite() {
        MockWebServer late = new MockWebServer();
        late.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) throws InterruptedException {
                // Show requests are rewritten to movie paths, so the shows tab gets the movie data
                // and its multiple pages.
                String path = r.getPath().replace("tvshows", "movies");
                // Only the exact text "s" is delayed, because "search=sinai" does not end with
                // "search=s", and so is every first page.
                if (path.endsWith("search=s") || path.endsWith("page=1")) {
                    Thread.sleep(600);
                }
                // Each request is forwarded to the site and its body copied into the response; any
                // failure becomes an AssertionError.
                try (InputStream in = new URL(site.baseUrl() + path).openStream()) {
                    return new MockResponse().setBody(new Buffer().readFrom(in));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
        String url = late.url("").toString();
        // Maps both host names to the proxy's URL, which exists only once url has started the
        // server.
        System.setProperty("stub.hosts", "moviehub.example=" + url + ",test.moviehub.example=" + url);
        return late;
    }

    /** Runs the main looper for the given time. */
    public static void pause(long ms) {
        // The deadline is fixed before waiting, so the looper runs until at least ms milliseconds
        // have passed.
        long end = System.currentTimeMillis() + ms;
        idleUntil(() -> System.currentTimeMillis() > end);
    }

    /** Destroys the shown fragment's view and makes it again on the same instance. */
    public static void remakeView(MainActivity a) {
        FragmentManager fm = a.getSupportFragmentManager();
        Fragment f = fm.findFragmentById(R.id.fragment_container);
        // Detaching destroys the view and attaching makes a new one, while the fragment instance
        // and its fields are kept.
        fm.beginTransaction().detach(f).commitNow();
        fm.beginTransaction().attach(f).commitNow();
    }

    @Test
    public void listsShowOnlyTheCurrentTextsHits() throws Exception {
        MockWebServer late = lateSite();
        for (int tab : new int[] {R.id.nav_movies, R.id.nav_tvs}) {
            MainActivity a = open(tab);
            RecyclerView rv = a.findViewById(R.id.recentepisod_rv);
            View progress = a.findViewById(R.id.progressm);
            idleUntil(() -> rv.getAdapter().getItemCount() == 10);
            EditText box = a.findViewById(R.id.search_bar);
            // The answer for "s" is held back 600 ms, so the answer for "sinai" arrives first and
            // must not be replaced by it.
            box.setText("s"); // answered after the next text's request
            box.setText("sinai");
            idleUntil(() -> rv.getAdapter().getItemCount() == 1);
            pause(300); // no browse page appended to the hit
            assertEquals(1, rv.getAdapter().getItemCount());
            box.setText("");
            // Clearing the text empties the rows at once; page 1, delayed by 600 ms, refills them
            // afterwards.
            idleUntil(() -> rv.getChildCount() == 0); // before page 1 comes
            idleUntil(() -> progress.getVisibility() == View.GONE);
            assertEquals(10, rv.getAdapter().getItemCount());
            assertEquals("فيلم The Quiet Orchard 2024 مترجم", title(rv, 0));
            rv.scrollBy(0, 10000);
            // Scrolling to the end fetches page 2, bringing the count from 10 to 12.
            idleUntil(() -> rv.getAdapter().getItemCount() == 12);
            pause(300); // page 3, empty, ends paging

            remakeView(a); // pages start over, and page 1 (also asked for by the restored field) comes once
            RecyclerView rv2 = a.findViewById(R.id.recentepisod_rv);
            View progress2 = a.findViewById(R.id.progressm);
            idleUntil(() -> progress2.getVisibility() == View.GONE);
            pause(300);
            assertEquals(10, rv2.getAdapter().getItemCount());
            rv2.scrollBy(0, 10000);
            // After the remake, paging again starts from page 2.
            idleUntil(() -> rv2.getAdapter().getItemCount() == 12);
        }
        MainActivity a = open(R.id.nav_search);
        RecyclerView rv = a.findViewById(R.id.recycler_view_movies);
        EditText box = a.findViewById(R.id.search_bar);
        box.setText("s");
        box.setText("sinai");
        // 1000 ms outlasts the 600 ms delay, so the late answer for "s" has arrived by the check.
        pause(1000);
        // The count label has the form "(<hits>)  الأفلام ".
        assertEquals("(1)  الأفلام ", ((TextView) a.findViewById(R.id.resultcount)).getText().toString());
        assertEquals(1, rv.getAdapter().getItemCount());
        late.shutdown();
    }

    @Test
    public void moviesPagesOnScrollUntilAnEmptyPageAndSearchReplacesTheList() {
        MainActivity a = open(R.id.nav_movies);
        RecyclerView rv = a.findViewById(R.id.recentepisod_rv);
        // The pagination progress bar, shown while a further page is loading.
        View more = a.findViewById(R.id.progressBarPagination);
        idleUntil(() -> rv.getAdapter().getItemCount() > 0);
        assertEquals(10, rv.getAdapter().getItemCount());
        assertEquals("فيلم The Quiet Orchard 2024 مترجم", title(rv, 0));

        rv.scrollBy(0, 10000);
        idleUntil(() -> rv.getAdapter().getItemCount() == 12);
        assertEquals("فيلم The Last Caravan 2019 مترجم", title(rv, 11));
        // page 3 is empty: once it has answered, reaching the end again asks for nothing more
        for (int i = 0; i < 2; i++) {
            idleUntil(() -> more.getVisibility() == View.GONE);
            rv.scrollBy(0, -10000);
            rv.scrollBy(0, 10000);
        }
        assertEquals(View.GONE, more.getVisibility());
        assertEquals(12, rv.getAdapter().getItemCount());

        a.findViewById(R.id.opensearch).performClick();
        EditText box = a.findViewById(R.id.search_bar);
        assertTrue(box.isShown());
        box.setText("sinai");
        idleUntil(() -> rv.getAdapter().getItemCount() == 1);
        assertEquals("فيلم Crossing Sinai 2023 مترجم", title(rv, 0));

        // Clearing the search brings back page 1.
        box.setText("");
        idleUntil(() -> rv.getAdapter().getItemCount() == 10);
        assertEquals("فيلم The Quiet Orchard 2024 مترجم", title(rv, 0));
        rv.scrollBy(0, 10000); // paging starts over
        idleUntil(() -> rv.getAdapter().getItemCount() == 12);
    }

    @Test
    public void tvsListsShowsAndSearchesThem() {
        MainActivity a = open(R.id.nav_tvs);
        RecyclerView rv = a.findViewById(R.id.recentepisod_rv);
        // The shows tab binds exactly three rows.
        idleUntil(() -> rv.getChildCount() == 3);
        assertEquals(List.of("مسلسل الحي القديم", "مسلسل Desert Winds", "مسلسل Harbor Lights"),
                List.of(title(rv, 0), title(rv, 1), title(rv, 2)));
        EditText box = a.findViewById(R.id.search_bar);
        // The lowercase text "desert" is expected to hit "Desert Winds".
        box.setText("desert");
        idleUntil(() -> rv.getAdapter().getItemCount() == 1);
        assertEquals("مسلسل Desert Winds", title(rv, 0));
        box.setText("");
        idleUntil(() -> rv.getAdapter().getItemCount() == 3);
    }

    @Test
    public void searchTabCountsMovieHitsAndClearsOnEmpty() {
        MainActivity a = open(R.id.nav_search);
        RecyclerView rv = a.findViewById(R.id.recycler_view_movies);
        TextView count = a.findViewById(R.id.resultcount);
        EditText box = a.findViewById(R.id.search_bar);
        // "2022" is expected to match three movies, as the count label shows.
        box.setText("2022");
        idleUntil(() -> rv.getAdapter().getItemCount() > 0);
        assertEquals("(3)  الأفلام ", count.getText().toString());
        assertEquals(3, rv.getAdapter().getItemCount());
        assertTrue(texts(rv).contains("فيلم البيت المهجور 2022"));
        rv.getChildAt(0).performClick();
        String tapped = ((TextView) rv.getChildAt(0).findViewById(R.id.text_movie_title)).getText().toString();
        // The tapped row's title must match both the title stored in baseUrl.movieINFO and the one
        // shown on the opened page.
        ShowMoviePage page = next(a, ShowMoviePage.class);
        assertEquals(tapped, baseUrl.movieINFO.getTitle().getRendered());
        assertEquals(tapped, ((TextView) page.findViewById(R.id.titlemini)).getText().toString());
        box.setText("");
        // Emptying the text clears the results at once, with no wait.
        assertEquals(0, rv.getAdapter().getItemCount());
    }
}
