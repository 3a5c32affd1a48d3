package com.star.dima.tolls;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Small helpers shared by the adapters and the download code.
 */
public class Utils {

    /**
     * The same package name is used in both store links.
     */
    private static final String PLAYER_PACKAGE = "wiplayer.video.player";

    /**
     * Tells the user the player app is needed and offers its store page: the Play Store app
     * first, then the web store page if no store app can open it.
     */
    public static void NoPlayerDialog(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("تطبيق البلاير مطلوب")
                .setMessage("لتشغيل الفيديوهات وتحميلها يجب تثبيت تطبيق البلاير، قم بتثبيته من المتجر")
                .setPositiveButton("تثبيت", (dialog, which) -> {
                    try {
                        // A market: link opens only in an installed store app. Without one,
                        // startActivity throws ActivityNotFoundException.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PLAYER_PACKAGE)));
                    } catch (ActivityNotFoundException e) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + PLAYER_PACKAGE)));
                    }
                })
                .setNegativeButton("إلغاء", null)
                .show();
    }
}
