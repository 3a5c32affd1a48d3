package com.star.dima;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import wpstub.WordPressSite;

/**
 * Shared set-up of the app's tests: the WordPress stand-in with its sample content behind the
 * stub.hosts setting, and waits for work that runs on other threads and reports on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public abstract class AppTestBase {
    protected static WordPressSite site;

    @Before
    public void pointAppAtSite() throws Exception {
        // The site is static, so it starts once per test JVM and is shared by every subclass. Port
        // 0 picks a free port.
        if (site == null) {
            site = WordPressSite.start(0);
        }
        System.setProperty("stub.hosts", "moviehub.example=" + site.baseUrl() + ",test.moviehub.example=" + site.baseUrl());
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    protected static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A final idle runs work that was posted in the same pass that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String signIn() {
        // The user is read immediately after this call, so this relies on the sign-in completing
        // synchronously.
        FirebaseAuth.getInstance().signInAnonymously();
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /** The Auth stand-in has no signOut(), as the app calls none; tests clear its user directly. */
    protected static void signOut() throws Exception {
        Field user = FirebaseAuth.class.getDeclaredField("currentUser");
        user.setAccessible(true);
        user.set(FirebaseAuth.getInstance(), null);
    }

    /** Starts the activity that the given one started last, with that intent. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        // The intent is taken off Robolectric's record, so a second call does not return it again.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started", intent != null);
        assertTrue("started " + intent.getComponent(), type.getName().equals(intent.getComponent().getClassName()));
        // setup() drives the activity through create, start, resume and visible, so its views are
        // laid out.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The texts of the shown TextViews under a view, in layout order. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // isShown excludes TextViews that are gone or invisible themselves or that sit under a
        // hidden parent.
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
