/*
 * Runs the app inside Robolectric against a local WordPress site and captures what the home screen
 * shows. It starts the site on a free port and routes the app's hosts to it through the
 * "stub.hosts" property. It then builds MainActivity and drives the main looper until the movies
 * list has items or 20 seconds pass. Last, it draws the window into a PNG and walks the view tree,
 * printing each visible text.
 */
package com.star.dima.run;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.star.dima.MainActivity;
import com.star.dima.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import wpstub.WordPressSite;

/**
 * The start command (see README): runs the app the way its host, Robolectric, runs it, against the
 * WordPress stand-in with its sample content. It launches MainActivity, waits for home's lists,
 * saves target/start-screenshot.png and prints the texts on screen. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w400dp-h800dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        WordPressSite site = WordPressSite.start(0);
        // The property holds comma-separated host=baseUrl pairs, and both host names go to the
        // same local site. It is set before the activity is built, so the mapping is already in
        // place when setup() runs the activity's lifecycle.
        System.setProperty("stub.hosts", "moviehub.example=" + site.baseUrl() + ",test.moviehub.example=" + site.baseUrl());
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // and any loading it starts in those callbacks is already queued.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        RecyclerView movies = activity.findViewById(R.id.movis_rv);
        // The deadline keeps the wait bounded. If the list never fills, the loop ends and the
        // screenshot shows whatever is on screen at that point.
        long end = System.currentTimeMillis() + 20000;
        while ((movies.getAdapter() == null || movies.getChildCount() == 0) && System.currentTimeMillis() < end) {
            // idleFor advances the main looper's clock by 100 ms and runs the tasks that fall due,
            // including delayed ones. The sleep gives work on other threads time to post its
            // results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // One more second of looper time lets work queued after the first items appear, such as
        // further layout passes, run before drawing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        View root = activity.getWindow().getDecorView();
        // With mdpi one dp is one pixel, so the qualifiers give a 400 by 800 pixel window.
        // createBitmap throws if the decor view was never laid out and has a zero size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Under GraphicsMode NATIVE, draw() renders real pixels into the bitmap.
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory. The target folder must already exist, or
        // FileOutputStream throws.
        File png = new File("target/start-screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        System.out.println("Texts on screen:");
        printTexts(root);
        site.stop();
    }

    private static void printTexts(View view) {
        // isShown() is true only when this view and all its ancestors are visible. Empty texts are
        // skipped. Buttons and edit fields are TextViews too, so their labels are printed.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        // Children are visited in order, depth first, so texts print in view-tree order from top
        // to bottom.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
