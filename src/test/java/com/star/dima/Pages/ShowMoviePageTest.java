/*
 * Tests ShowMoviePage for movies and series, and holds helpers the other page tests use. open()
 * loads a post's JSON from the site's REST path into the static baseUrl.movieINFO and only then
 * builds the activity, which reads that field. col() lays a list out at a fixed size and collects
 * one TextView's text from each row. text() and icon() read a view's text or the resource its
 * drawable was made from. servers() lists the names in the shared baseUrl.serverModelList that the
 * page fills.
 */
package com.star.dima.Pages;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.Gson;
import com.star.dima.*;
import com.star.dima.Auth.login;
import com.star.dima.Model.MovieModel;
import com.star.dima.Model.ServerModel;
import com.star.dima.tolls.FileCacheUtil;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ShowMoviePageTest extends AppTestBase {

    /** Opens a post's page as MovieAdapter does: movieINFO from the site's JSON, then the activity. */
    public static ShowMoviePage open(String type, int id) throws Exception {
        // The body is decoded as UTF-8 so the Arabic fields come through unchanged.
        String json = new String(new URL(site.baseUrl() + "/wp-json/wp/v2/" + type + "/" + id)
                .openStream().readAllBytes(), StandardCharsets.UTF_8);
        baseUrl.movieINFO = new Gson().fromJson(json, MovieModel.class);
        // The activity is built with no intent extras, so movieINFO must be set before setup.
        return Robolectric.buildActivity(ShowMoviePage.class).setup().get();
    }

    /** The text of view id in each laid-out row of the list. */
    public static List<String> col(RecyclerView rv, int id) {
        // RecyclerView only creates views for rows that fit. Measuring and laying out at 3000 by
        // 3000 pixels makes room for the rows these tests count, such as the ten similar titles.
        int spec = View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY);
        rv.measure(spec, spec);
        rv.layout(0, 0, 3000, 3000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            out.add(((TextView) rv.getChildAt(i).findViewById(id)).getText().toString());
        }
        return out;
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static int icon(Activity a, int id) {
        // getCreatedFromResId gives the resource the drawable was loaded from, which tests compare
        // with R.drawable.heart or heartfill.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static List<String> servers() {
        List<String> names = new ArrayList<>();
        baseUrl.serverModelList.forEach(s -> names.add(s.getName()));
        return names;
    }

    @Test
    public void movieShowsDetailsAndSimilarMoviesAndWatchNowListsItsServers() throws Exception {
        // A stale server is added first. Waiting for exactly two servers, and then matching their
        // two names, shows the page replaces the list rather than appending to it.
        baseUrl.serverModelList.add(new ServerModel("stale", "mp4", "ar", "https://x/y.mp4"));
        ShowMoviePage page = open("movies", 101);
        assertEquals("The Last Caravan", text(page, R.id.titleofmofi));
        assertEquals("فيلم The Last Caravan 2019 مترجم", text(page, R.id.titlemini));
        assertEquals("قافلة تائهة في الصحراء تبحث عن طريق العودة.", text(page, R.id.textstory));
        assertEquals("1520 مشاهدة", text(page, R.id.movieview));
        assertEquals("7.4", text(page, R.id.tv_rating));
        assertNotNull(((ImageView) page.findViewById(R.id.vb)).getDrawable());
        // Movies hide the seasons view.
        assertEquals(View.GONE, page.findViewById(R.id.seasons).getVisibility());
        RecyclerView similar = page.findViewById(R.id.similarmov_rv);
        idleUntil(() -> similar.getAdapter() != null && baseUrl.serverModelList.size() == 2);
        assertEquals(List.of("سيرفر المشاهدة", "تحميل مباشر"), servers());
        // Genres arrive separately from the other details, so their tags are waited for on their
        // own; each tag text ends in a space.
        idleUntil(() -> !texts(page.findViewById(R.id.genres_layout)).isEmpty());
        assertEquals(List.of("أكشن ", "دراما "), texts(page.findViewById(R.id.genres_layout)));

        page.findViewById(R.id.watchepenoew).performClick();
        Serverpages servers = next(page, Serverpages.class);
        assertEquals("فيلم The Last Caravan 2019 مترجم", text(servers, R.id.namechrabar));
        RecyclerView rows = servers.findViewById(R.id.serveritem);
        idleUntil(() -> rows.getAdapter().getItemCount() == 2);
        assertEquals(List.of("سيرفر المشاهدة", "تحميل مباشر"), col(rows, R.id.episode));

        List<String> titles = col(similar, R.id.anime_name);
        // There are ten similar titles. Tapping the first opens another ShowMoviePage whose mini
        // title matches that row, and movieINFO now holds that post.
        assertEquals(10, titles.size());
        similar.getChildAt(0).performClick();
        ShowMoviePage other = next(page, ShowMoviePage.class);
        assertEquals(titles.get(0), text(other, R.id.titlemini));
        assertEquals(baseUrl.movieINFO.getOriginal_name(), text(other, R.id.titleofmofi));
    }

    @Test
    public void serversAreCachedSoAReopenNeedsNoNetwork() throws Exception {
        baseUrl.serverModelList.clear();
        open("movies", 103);
        idleUntil(() -> baseUrl.serverModelList.size() == 2);
        // After 103's servers were fetched once, stub.hosts routes the site to port 1 on
        // localhost. The next open of 103 lists its two servers with no wait, while 101, not
        // fetched before, gets none.
        System.setProperty("stub.hosts", "moviehub.example=http://127.0.0.1:1");
        baseUrl.serverModelList.clear();
        open("movies", 103);
        assertEquals(List.of("سيرفر المشاهدة", "تحميل مباشر"), servers());
        baseUrl.serverModelList.clear();
        open("movies", 101);
        assertEquals(List.of(), servers());
        // a title whose response has no servers drops the last title's
        FileCacheUtil.saveMovieToCache(RuntimeEnvironment.getApplication(), "server_models_cache.json",
                new JSONObject().put("id", 104));
        open("movies", 103);
        open("movies", 104);
        assertEquals(List.of(), servers());
    }

    @Test
    public void seriesListsScrapedEpisodesBySeasonAndOpensTheEpisodePage() throws Exception {
        ShowMoviePage page = open("tvshows", 201);
        // Series hide the watch-now button and list episodes instead.
        assertEquals(View.GONE, page.findViewById(R.id.watchepenoew).getVisibility());
        RecyclerView eps = page.findViewById(R.id.epiodeslisy);
        idleUntil(() -> eps.getAdapter().getItemCount() == 2);
        // Episode labels read season - episode, and season 1 holds 1 - 1 and 1 - 2.
        assertEquals(List.of("1 - 1", "1 - 2"), col(eps, R.id.epeseaso));
        assertEquals("مسلسل Desert Winds", col(eps, R.id.cattoonname).get(1));

        // Tapping the second row opens nextbeforepe with the episode URL as id and "1" as its
        // position. Both episodes stay in baseUrl.episodes for stepping.
        eps.getChildAt(1).performClick();
        Intent open = shadowOf(page).getNextStartedActivity();
        assertEquals(nextbeforepe.class.getName(), open.getComponent().getClassName());
        assertEquals("https://moviehub.example/episodes/desert-winds-1x2/", open.getStringExtra("id"));
        assertEquals("1", open.getStringExtra("Current_List_Position"));
        assertEquals(2, baseUrl.episodes.size());

        AutoCompleteTextView seasons = page.findViewById(R.id.auto_complet);
        // The season picker has two entries. Choosing the second swaps the list to season 2's
        // single episode, 2 - 1.
        assertEquals(2, seasons.getAdapter().getCount());
        // The dropdown is shown and the looper idled so the popup list exists before
        // setListSelection and performCompletion act on it.
        seasons.showDropDown();
        shadowOf(Looper.getMainLooper()).idle();
        seasons.setListSelection(1);
        seasons.performCompletion();
        assertEquals(List.of("2 - 1"), col(eps, R.id.epeseaso));
    }

    @Test
    public void likeTogglesTheLikesDocAndShareAndCommentsOpen() throws Exception {
        signOut();
        ShowMoviePage page = open("movies", 102);
        page.findViewById(R.id.likeaddvar).performClick();
        // Signed out, like opens login.
        assertEquals(login.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        String uid = signIn();
        // Signed in, the first tap writes a likes doc for item 102 with type movie and liked true
        // and fills the heart. The second tap deletes the doc and restores the empty heart.
        page.findViewById(R.id.likeaddvar).performClick();
        idleUntil(() -> icon(page, R.id.likeaddvar) == R.drawable.heartfill);
        var likes = FirebaseFirestore.getInstance().collection("likes").whereEqualTo("userId", uid);
        var doc = likes.get().getResult().iterator().next();
        assertEquals("102", doc.getString("itemId"));
        assertEquals("movie", doc.getString("itemType"));
        assertTrue(doc.getBoolean("liked"));
        page.findViewById(R.id.likeaddvar).performClick();
        idleUntil(() -> icon(page, R.id.likeaddvar) == R.drawable.heart);
        assertTrue(likes.get().getResult().isEmpty());

        page.findViewById(R.id.shaerrpge).performClick();
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text starts with the post's story followed by a newline.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("حارس شاب يدافع عن قلعة قديمة.\n"));

        page.findViewById(R.id.comentgo).performClick();
        Intent comments = shadowOf(page).getNextStartedActivity();
        assertEquals(Commentspage.class.getName(), comments.getComponent().getClassName());
        // Comments open with the post's site link as the link extra.
        assertEquals("https://moviehub.example/movies/the-red-citadel/", comments.getStringExtra("link"));
    }
}
