/*
 * Exercises Commentspage against the Firestore comments collection. Each test instance uses a path
 * containing nanoTime, so its comments don't share an id with other runs. seed() adds documents
 * directly, and byPath() queries them back by their id field. open() starts the page with a link
 * extra, and send() types into the field, taps its end icon and idles the main looper so the
 * post's callbacks run.
 */
package com.star.dima.Pages;

import static com.star.dima.Pages.ShowMoviePageTest.col;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.star.dima.*;
import com.star.dima.Auth.login;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class CommentsTest extends AppTestBase {
    private final String path = "/movies/c" + System.nanoTime() + "/";

    /**
     * Seeded comments belong to userId "other", so a signed-in test user must not get a delete
     * button on them.
     */
    private static void seed(String path, String content, long time) {
        FirebaseFirestore.getInstance().collection("comments")
                .add(Map.of("id", path, "content", content, "userId", "other", "timestamp", time, "likes", 0));
    }

    private static Query byPath(String path) {
        return FirebaseFirestore.getInstance().collection("comments").whereEqualTo("id", path);
    }

    private static Commentspage open(String link) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), Commentspage.class).putExtra("link", link);
        return Robolectric.buildActivity(Commentspage.class, i).setup().get();
    }

    private static void send(Commentspage page, String text) {
        ((EditText) page.findViewById(R.id.sendcomentedit)).setText(text);
        page.findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsThePathsCommentsNewestFirstThenPostsAndDeletesOwn() {
        seed(path, "old", 1);
        seed(path, "new", 2);
        seed("/movies/other/", "elsewhere", 3);
        signIn();
        // The link's host and query string differ from the seeded id. The page still lists the
        // seeded comments, so only the path part must match.
        Commentspage page = open("https://test.moviehub.example" + path + "?p=1");
        RecyclerView list = page.findViewById(R.id.recentepisod_rv);
        idleUntil(() -> list.getAdapter() != null);
        assertEquals(List.of("new", "old"), col(list, R.id.content));
        // "new" has the larger timestamp, 2, so it sits first; it is not the user's, so its delete
        // button is hidden.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.deletcoment).getVisibility());

        send(page, "hello");
        // The posted comment appears first and is stored as a third document under the same path,
        // and the field is emptied.
        assertEquals(List.of("hello", "new", "old"), col(list, R.id.content));
        assertEquals(3, byPath(path).get().getResult().size());
        assertEquals("", ((EditText) page.findViewById(R.id.sendcomentedit)).getText().toString());

        // The first row is now the user's own comment, so its delete button is visible, and
        // tapping it removes both the row and the document.
        View delete = list.getChildAt(0).findViewById(R.id.deletcoment);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("new", "old"), col(list, R.id.content));
        assertEquals(2, byPath(path).get().getResult().size());
    }

    @Test
    public void postRefusesAnEmptyFieldAndSendsSignedOutUsersToLogin() throws Exception {
        signOut();
        Commentspage page = open("https://moviehub.example" + path);
        // An empty field shows the empty-field message and starts nothing. A non-empty one from a
        // signed-out user opens login and writes no document.
        send(page, "");
        assertTrue(texts(page.getWindow().getDecorView()).contains("الخانة فارغة"));
        assertNull(shadowOf(page).getNextStartedActivity());

        send(page, "hi");
        assertEquals(login.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertTrue(byPath(path).get().getResult().isEmpty());
    }
}
