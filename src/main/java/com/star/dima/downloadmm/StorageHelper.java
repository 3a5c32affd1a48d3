package com.star.dima.downloadmm;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import java.io.File;

/**
 * Answers the storage questions of the download screens: whether downloading is allowed, which
 * runtime permissions to ask for, and where downloaded files go. The API-level split is the same
 * one DownloadPermissionHandler uses.
 */
public class StorageHelper {

    /**
     * Used only for permission checks and the app's own folders.
     */
    private final Context context;

    public StorageHelper(Context context) {
        this.context = context;
    }

    /**
     * On API 34+ all three media read permissions must be granted; on API 30 to 33 "All files
     * access" decides; below API 30 WRITE_EXTERNAL_STORAGE does.
     */
    public boolean hasStoragePermission() {
        // This uses the same API split as getRequiredPermissions, so on this branch the array
        // holds the three media permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            for (String permission : getRequiredPermissions()) {
                if (
                    ContextCompat.checkSelfPermission(context, permission) !=
                    PackageManager.PERMISSION_GRANTED
                ) {
                    return false;
                }
            }
            return true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Any runtime permissions are irrelevant here; only the user's "All files access"
            // setting counts.
            return Environment.isExternalStorageManager();
        } else {
            return (
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) ==
                PackageManager.PERMISSION_GRANTED
            );
        }
    }

    /**
     * The permissions to pass to a RequestMultiplePermissions launcher. On API 30 to 33 "All files
     * access" is granted in Settings, not by a runtime request, so the array is empty there; the
     * launcher then reports an empty result, which the callers count as all granted.
     */
    public String[] getRequiredPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Android 14+ (API 34+)
            return new String[] {
                Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_AUDIO
            };
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+ (API 30+) - All files access
            return new String[0];
        } else {
            // Android 10 and below (API < 30)
            return new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        }
    }

    /**
     * The app's own Downloads folder on external storage, or the internal files folder when no
     * external storage is available. The returned folder exists.
     */
    public File getDownloadDirectory() {
        File directory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // getExternalFilesDir returns null when shared storage is unavailable, for example when it
        // is unmounted.
        if (directory == null) {
            directory = context.getFilesDir();
        }
        if (!directory.exists()) {
            // The folder is created on first use, and its parents are created too.
            directory.mkdirs();
        }
        return directory;
    }
}
