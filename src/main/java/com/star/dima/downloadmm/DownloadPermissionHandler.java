/*
 * Decides, by Android version, which storage access is needed before downloading. When access is
 * already held it calls onPermissionGranted at once; otherwise it starts the request. On API 34
 * and above it needs three media read permissions. On API 30 to 33 it sends the user to the
 * all-files-access settings screen through a dialog, and below 30 it asks for
 * WRITE_EXTERNAL_STORAGE. Settings screens are opened with request code 1337, and onActivityResult
 * repeats the whole check when that code returns, so the host activity must forward its results
 * here. Subclasses supply onPermissionGranted; the denial paths call onPermissionsDenied.
 */
package com.star.dima.downloadmm;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

public abstract class DownloadPermissionHandler extends PermissionsManager {

    /**
     * The same code is used for runtime requests and for settings launches; onActivityResult
     * matches on it.
     */
    private static final int STORAGE_PERMISSION_CODE = 1337;
    private final Activity activity;
    private static final String PERMISSION_DENIED =
        "Can't download; Necessary permissions denied.";

    protected DownloadPermissionHandler(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    public void checkAndRequestPermissions() {
        // UPSIDE_DOWN_CAKE is API 34, so API 33 devices take the all-files-access branch below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Android 14+ (API 34+)
            String[] permissions = {
                Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_AUDIO
            };

            // A single missing permission is enough to re-request all three together.
            boolean allGranted = true;
            for (String permission : permissions) {
                if (
                    ContextCompat.checkSelfPermission(
                        activity,
                        permission
                    ) !=
                    PackageManager.PERMISSION_GRANTED
                ) {
                    allGranted = false;
                    break;
                }
            }

            if (allGranted) {
                onPermissionGranted();
            } else {
                // The answer to this request arrives through the activity's
                // onRequestPermissionsResult, not through onActivityResult here.
                activity.requestPermissions(permissions, STORAGE_PERMISSION_CODE);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+ (API 30+) - All files access
            if (Environment.isExternalStorageManager()) {
                onPermissionGranted();
            } else {
                showManageAllFilesPermissionDialog();
            }
        } else {
            // Android 10 and below (API < 30)
            if (
                ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                onPermissionGranted();
            } else {
                requestStoragePermission();
            }
        }
    }

    /**
     * Shows a dialog to guide the user to grant the "All files access" permission.
     */
    private void showManageAllFilesPermissionDialog() {
        // The dialog cannot be dismissed without choosing, so every outcome either opens settings
        // or reports denial.
        new AlertDialog.Builder(activity)
            .setTitle("إذن مطلوب")
            .setMessage(
                "يحتاج هذا التطبيق إلى الوصول لإدارة الملفات لتنزيل الفيديوهات. يرجى منح الإذن في الإعدادات."
            )
            .setPositiveButton("الإعدادات", (dialog, which) -> {
                Intent intent = new Intent(
                    Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION
                );
                Uri uri = Uri.fromParts(
                    "package",
                    activity.getPackageName(),
                    null
                );
                intent.setData(uri);
                activity.startActivityForResult(
                    intent,
                    STORAGE_PERMISSION_CODE
                );
            })
            .setNegativeButton("إلغاء", (dialog, which) -> {
                Toast.makeText(
                    activity,
                    PERMISSION_DENIED,
                    Toast.LENGTH_LONG
                )
                    .show();
                onPermissionsDenied();
            })
            .setCancelable(false)
            .show();
    }

    /**
     * Requests only WRITE_EXTERNAL_STORAGE permission for pre-Android 11 devices.
     */
    private void requestStoragePermission() {
        // The system returns true here after an earlier denial that did not block further prompts,
        // so the rationale is shown first in that case.
        if (
            activity.shouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        ) {
            showRequestPermissionRationale();
        } else {
            activity.requestPermissions(
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                STORAGE_PERMISSION_CODE
            );
        }
    }

    /**
     * Shows a rationale dialog for why the storage permission is required.
     */
    @Override
    public void showRequestPermissionRationale() {
        // This dialog stays cancelable, so dismissing it with back calls neither the request nor
        // onPermissionsDenied.
        new AlertDialog.Builder(activity)
            .setTitle("إذن مطلوب")
            .setMessage(
                "هذه الميزة تتطلب إذن التخزين لحفظ الفيديوهات المحملة. يرجى منح الإذن."
            )
            .setPositiveButton("منح", (dialog, which) ->
                activity.requestPermissions(
                    new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    },
                    STORAGE_PERMISSION_CODE
                )
            )
            .setNegativeButton("إلغاء", (dialog, which) -> {
                Toast.makeText(
                    activity,
                    PERMISSION_DENIED,
                    Toast.LENGTH_LONG
                )
                    .show();
                onPermissionsDenied();
            })
            .show();
    }

    @Override
    public void requestDisallowedAction() {
        // The first call only records a flag in the "settings" preferences and reports denial.
        // Every later call shows the settings dialog, since nothing here clears the flag.
        SharedPreferences preferences = activity.getSharedPreferences(
            "settings",
            Context.MODE_PRIVATE
        );
        if (preferences.getBoolean("requestDisallowed", false)) {
            showSettingsDialog();
        } else {
            preferences.edit().putBoolean("requestDisallowed", true).apply();
            onPermissionsDenied();
        }
    }

    private void showSettingsDialog() {
        // Cancelling here shows only the toast, without calling onPermissionsDenied as the other
        // dialogs do.
        new AlertDialog.Builder(activity)
            .setMessage(
                "الإذن مطلوب. يرجى منح إذن التخزين في الإعدادات."
            )
            .setPositiveButton("الإعدادات", (dialog, which) -> {
                Intent intent = new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                );
                Uri uri = Uri.fromParts(
                    "package",
                    activity.getPackageName(),
                    null
                );
                intent.setData(uri);
                // Returning from settings comes back with the shared code, which makes
                // onActivityResult run the check again.
                activity.startActivityForResult(
                    intent,
                    STORAGE_PERMISSION_CODE
                );
            })
            .setNegativeButton("إلغاء", (dialog, which) ->
                Toast.makeText(
                    activity,
                    PERMISSION_DENIED,
                    Toast.LENGTH_LONG
                )
                    .show()
            )
            .show();
    }

    /**
     * resultCode and data are ignored because the check reads the live permission state. For
     * example, after the user grants all-files access and returns, isExternalStorageManager is
     * true and onPermissionGranted runs. Returns true so the caller knows the result was consumed.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == STORAGE_PERMISSION_CODE) {
            checkAndRequestPermissions();
            return true;
        }
        return false;
    }

    /**
     * Called directly from checkAndRequestPermissions when access is already held, and after a
     * recheck once it has been granted.
     */
    public abstract void onPermissionGranted();
}
