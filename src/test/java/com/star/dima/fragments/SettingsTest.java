/*
 * Opens the settings screen from MainActivity's drawer and checks the cache size label, the
 * clear-cache flow and the two link rows. The cache size is seeded by writing files into the app's
 * internal and external cache folders before the screen opens. Clearing shows a ProgressDialog,
 * empties the cache, closes the dialog and shows a toast. NoExternalStorage makes the external
 * folder null, and the last test leaves the screen while the clear is still running.
 */
package com.star.dima.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.star.dima.AppTestBase;
import com.star.dima.MainActivity;
import com.star.dima.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestBase {

    /**
     * The activity class is a parameter so a test can pass NoExternalStorage; the wait ends once
     * the size label exists.
     */
    private static MainActivity openSettings(Class<? extends MainActivity> type) {
        MainActivity a = Robolectric.buildActivity(type).setup().get();
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        idleUntil(() -> a.findViewById(R.id.tv_cachesize) != null);
        return a;
    }

    @Test
    public void showsCacheSizeAndClearsIt() throws Exception {
        Context a0 = RuntimeEnvironment.getApplication();
        File cached = new File(a0.getCacheDir(), "img/poster.bin");
        cached.getParentFile().mkdirs();
        // The internal file sits in a subfolder, so the reported total must include nested files:
        // 1024 internal plus 512 external bytes is 1536, shown as "1.5 kB".
        Files.write(cached.toPath(), new byte[1024]);
        Files.write(new File(a0.getExternalCacheDir(), "x.bin").toPath(), new byte[512]);

        MainActivity a = openSettings(MainActivity.class);
        TextView size = a.findViewById(R.id.tv_cachesize);
        assertEquals("1.5 kB", size.getText().toString());
        // The size text must be laid out to the right of the row's first child.
        assertTrue(size.getLeft() > ((ViewGroup) size.getParent()).getChildAt(0).getRight());

        a.findViewById(R.id.ll_cache).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProgressDialog);
        // Right after clearing, the label reads "0 MB", while reopening the screen reads an empty
        // cache as "0 Bytes".
        idleUntil(() -> "0 MB".equals(size.getText().toString()));
        assertFalse(dialog.isShowing());
        assertEquals(a.getString(R.string.cache_cleared), ShadowToast.getTextOfLatestToast());
        assertFalse(cached.exists());

        // coming back after clearing: the cache folders are gone, the size is read again
        TextView again = openSettings(MainActivity.class).findViewById(R.id.tv_cachesize);
        assertEquals("0 Bytes", again.getText().toString());
    }

    @Test
    public void opensTheSiteAndTheInfoPage() {
        MainActivity a = openSettings(MainActivity.class);
        a.findViewById(R.id.ll_domain).performClick();
        Intent site = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://moviehub.example/", site.getDataString());
        a.findViewById(R.id.goinfo).performClick();
        assertEquals("https://web.facebook.com/sample.profile", shadowOf(a).getNextStartedActivity().getDataString());
    }

    /** A device whose external storage is unavailable. */
    public static class NoExternalStorage extends MainActivity {
        /**
         * Returning null imitates getExternalCacheDir when shared storage is unavailable, so both
         * the size read and the clear must work with the internal folder alone.
         */
        @Override
        public File getExternalCacheDir() {
            return null;
        }
    }

    @Test
    public void opensWithoutExternalStorageAndClearsAfterTheScreenIsLeft() throws Exception {
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "poster.bin");
        Files.write(cached.toPath(), new byte[1024]);
        MainActivity a = openSettings(NoExternalStorage.class);
        // Only the 1024-byte internal file is counted, giving "1 kB".
        assertEquals("1 kB", ((TextView) a.findViewById(R.id.tv_cachesize)).getText().toString());

        a.findViewById(R.id.ll_cache).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_favourites, 0);
        a.getSupportFragmentManager().executePendingTransactions();
        idleUntil(() -> !dialog.isShowing());
        assertFalse(cached.exists());
    }
}
