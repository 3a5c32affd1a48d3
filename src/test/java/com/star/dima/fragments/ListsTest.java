package com.star.dima.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.star.dima.AppTestBase;
import com.star.dima.MainActivity;
import com.star.dima.R;
import com.star.dima.Pages.ShowMoviePage;
import com.star.dima.baseUrl;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ListsTest extends AppTestBase {

    private static MainActivity open(int tab) {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(tab, 0);
        idleUntil(() -> a.findViewById(R.id.recentepisod_rv) != null || a.findViewById(R.id.recycler_view_movies) != null);
        return a;
    }

    private static String title(RecyclerView rv, int position) {
        rv.scrollToPosition(position);
        idleUntil(() -> rv.findViewHolderForAdapterPosition(position) != null);
        return ((TextView) rv.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.anime_name)).getText().toString();
    }

    @Test
    public void moviesPagesOnScrollUntilAnEmptyPageAndSearchReplacesTheList() {
        MainActivity a = open(R.id.nav_movies);
        RecyclerView rv = a.findViewById(R.id.recentepisod_rv);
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
        idleUntil(() -> rv.getChildCount() == 3);
        assertEquals(List.of("مسلسل الحي القديم", "مسلسل Desert Winds", "مسلسل Harbor Lights"),
                List.of(title(rv, 0), title(rv, 1), title(rv, 2)));
        EditText box = a.findViewById(R.id.search_bar);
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
        box.setText("2022");
        idleUntil(() -> rv.getAdapter().getItemCount() > 0);
        assertEquals("(3)  الأفلام ", count.getText().toString());
        assertEquals(3, rv.getAdapter().getItemCount());
        assertTrue(texts(rv).contains("فيلم البيت المهجور 2022"));
        rv.getChildAt(0).performClick();
        String tapped = ((TextView) rv.getChildAt(0).findViewById(R.id.text_movie_title)).getText().toString();
        ShowMoviePage page = next(a, ShowMoviePage.class);
        assertEquals(tapped, baseUrl.movieINFO.getTitle().getRendered());
        assertEquals(tapped, ((TextView) page.findViewById(R.id.titlemini)).getText().toString());
        box.setText("");
        assertEquals(0, rv.getAdapter().getItemCount());
    }
}
