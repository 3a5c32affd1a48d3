/*
 * Checks that Loadintent sends a site link to the right page and that the login screen's sign-in
 * button signs in. follow() starts Loadintent with an ACTION_VIEW intent for the site's base URL
 * plus a path. It waits until the activity is finishing and returns the intent it started. Movie
 * and show links lead to ShowMoviePage after baseUrl.movieINFO is filled. Episode links lead to
 * Serverpages with title, id, type and season-episode extras.
 */
package com.star.dima.Pages;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.TextView;
import com.google.firebase.auth.FirebaseAuth;
import com.star.dima.*;
import com.star.dima.Auth.login;
import org.junit.Test;
import org.robolectric.Robolectric;

public class LoadintentTest extends AppTestBase {

    private static Intent follow(String path) {
        Loadintent load = Robolectric.buildActivity(Loadintent.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(site.baseUrl() + path))).setup().get();
        // Waiting for isFinishing means the link's lookup is done before the started intent is
        // read.
        idleUntil(load::isFinishing);
        return shadowOf(load).getNextStartedActivity();
    }

    @Test
    public void siteLinkOpensTheMovieShowOrEpisode() {
        Intent movie = follow("/movies/salt-and-honey/");
        assertEquals(ShowMoviePage.class.getName(), movie.getComponent().getClassName());
        assertEquals(104, baseUrl.movieINFO.getId());
        assertEquals("Salt and Honey", baseUrl.movieINFO.getOriginal_name());

        Intent show = follow("/tvshows/the-old-quarter/");
        assertEquals(ShowMoviePage.class.getName(), show.getComponent().getClassName());
        assertEquals(203, baseUrl.movieINFO.getId());
        assertEquals("tvshows", baseUrl.movieINFO.getType());

        Intent episode = follow("/episodes/harbor-lights-1x2/");
        assertEquals(Serverpages.class.getName(), episode.getComponent().getClassName());
        assertEquals("Harbor Lights", episode.getStringExtra("title"));
        assertEquals("305", episode.getStringExtra("id"));
        assertEquals("episodes", episode.getStringExtra("type"));
        // The slug's 1x2 becomes the "S1E2" extra.
        assertEquals("S1E2", episode.getStringExtra("se"));
    }

    @Test
    public void signInButtonSignsInAndCloses() throws Exception {
        signOut();
        login page = Robolectric.buildActivity(login.class).setup().get();
        // The sign-in label must already be white before it is tapped.
        assertEquals(Color.WHITE, ((TextView) page.findViewById(R.id.signin)).getCurrentTextColor());
        page.findViewById(R.id.signin).performClick();
        // The login activity finishing marks the end of sign-in, and a current user must exist
        // afterwards.
        idleUntil(page::isFinishing);
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
    }
}
