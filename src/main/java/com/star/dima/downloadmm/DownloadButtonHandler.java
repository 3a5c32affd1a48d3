/*
 * Downloads a video with the system DownloadManager once storage permission is granted, and opens
 * files in an external player. checkPermissionAndDownload stores the URL, title and season in
 * fields before it either downloads or launches the permission request. The caller must then pass
 * the launcher's result to handlePermissionResult, which reads those same fields. A download is
 * enqueued only after FileSizeGetter reports success. It saves to "<title>_<season>.mp4" in the
 * directory from StorageHelper, and a background thread polls its status until it succeeds, fails
 * or disappears. downloadManager and downloadId are shared with cancelDownload.
 */
package com.star.dima.downloadmm;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;

import com.star.dima.tolls.FileSizeGetter;
import com.star.dima.tolls.Utils;

import java.io.File;
import java.io.IOException;

public class DownloadButtonHandler {

    private static final String TAG = "DownloadButtonHandler";
    private final Context context;
    private final ActivityResultLauncher<String[]> permissionLauncher;
    private final StorageHelper storageHelper;
    private DownloadManager downloadManager;
    /**
     * Holds only the most recent enqueue's id, so a later download replaces it for cancelDownload
     * and for the polling loop.
     */
    private long downloadId;
    /**
     * These fields carry the request across the asynchronous permission dialog, and they are
     * overwritten by each new call.
     */
    private String pendingUrl;
    private String pendingTitle;
    private String pendingSeason;

    private static final String CHANNEL_ID = "download_channel";

    public DownloadButtonHandler(
        Context context,
        ActivityResultLauncher<String[]> permissionLauncher
    ) {
        this.context = context;
        this.storageHelper = new StorageHelper(context);
        this.permissionLauncher = permissionLauncher;
    }

    public void checkPermissionAndDownload(
        String url,
        String title,
        String season
    ) {
        this.pendingUrl = url;
        this.pendingTitle = title;
        this.pendingSeason = season;

        if (storageHelper.hasStoragePermission()) {
            proceedWithDownload();
        } else {
            permissionLauncher.launch(storageHelper.getRequiredPermissions());
        }
    }

    private void proceedWithDownload() {
        // Only the URL and title are required. A null season is concatenated as the text "null",
        // so title "Show" gives "Show_null.mp4".
        if (pendingUrl != null && pendingTitle != null) {
            startDownloadProcess(pendingUrl, pendingTitle, pendingSeason);
        } else {
            Log.e(TAG, "Download parameters not set");
        }
    }

    private void startDownloadProcess(String url, String Title, String Season) {
        FileSizeGetter fileSizeGetter = new FileSizeGetter();
        fileSizeGetter.getFileSizeFromURL(
            url,
            new FileSizeGetter.FileSizeCallback() {
                @Override
                public void onFileSizeObtained(Long fileSizeBytes) {
                    // Re-read on every callback, so a directory removed after the permission check
                    // is caught here and reported with a toast.
                    File downloadDirectory = storageHelper
                        .getDownloadDirectory();
                    if (
                        downloadDirectory == null ||
                        !downloadDirectory.exists()
                    ) {
                        showToast("Download directory not available");
                        return;
                    }

                    downloadManager =
                        (DownloadManager) context.getSystemService(
                            Context.DOWNLOAD_SERVICE
                        );

                    Uri downloadUri = Uri.parse(url);
                    DownloadManager.Request request =
                        new DownloadManager.Request(downloadUri);
                    request.setTitle(Title).setDescription(
                            "تحميل " + Title + " - " + Season
                        );
                    request.setNotificationVisibility(
                        DownloadManager.Request.VISIBILITY_VISIBLE
                    );

                    // Title "Show" and season "S1" give "Show_S1.mp4" inside the download
                    // directory.
                    File destinationFile = new File(
                        downloadDirectory,
                        Title + "_" + Season + ".mp4"
                    );
                    // A title such as "../x" would resolve to a file in the parent directory, so
                    // the request is dropped before anything is enqueued.
                    if (!isInsideDirectory(downloadDirectory, destinationFile)) {
                        showToast("Invalid file name");
                        return;
                    }
                    request.setDestinationUri(Uri.fromFile(destinationFile));

                    request.setAllowedNetworkTypes(
                        DownloadManager.Request.NETWORK_MOBILE |
                            DownloadManager.Request.NETWORK_WIFI
                    );

                    // enqueue returns at once. Completion is then tracked by the polling thread
                    // rather than on this callback's thread.
                    downloadId = downloadManager.enqueue(request);
                    new Thread(() -> monitorDownloadProgress()).start();
                }

                @Override
                public void onError(Exception e) {
                    Log.e(TAG, "Error obtaining file size", e);
                    showToast("Failed to get file size");
                }
            }
        );
    }

    /**
     * FileSizeGetter reports on its own thread, so its callbacks show their toasts through the main
     * looper.
     */
    private void showToast(String message) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show());
    }

    /**
     * The separator is appended so that a sibling directory sharing the prefix is rejected. For
     * example, base "/sdcard/dl/" does not match "/sdcard/dl2/x.mp4". If the canonical paths
     * cannot be resolved, the file is treated as outside the directory.
     */
    private static boolean isInsideDirectory(File directory, File file) {
        try {
            String base = directory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Loops on the background thread started after enqueue. Pending, running and paused statuses
     * keep it going; only success, failure or a missing row end it.
     */
    private void monitorDownloadProgress() {
        boolean isDownloading = true;
        while (isDownloading) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            // try-with-resources closes each query's cursor before the next pass, and it skips
            // close when the query returned null.
            try (Cursor cursor = downloadManager.query(query)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int status = cursor.getInt(
                        cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                    );
                    // Sizes are read as long, as files above 2 GB overflow an int; total stays
                    // -1 until the server size is known.
                    long downloaded = cursor.getLong(
                        cursor.getColumnIndex(
                            DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR
                        )
                    );
                    long total = cursor.getLong(
                        cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                    );
                    String filePath = cursor.getString(
                        cursor.getColumnIndex(
                            DownloadManager.COLUMN_LOCAL_URI
                        )
                    );
                    if (total > 0) {
                        // Multiplying by 100L first avoids overflow, e.g. 1,500,000 of
                        // 3,000,000 bytes gives 50.
                        int progress = (int) ((downloaded * 100L) / total);
                    }
                    // Status is checked whether or not the total is known, so a download that
                    // fails before the server reports a size also ends the loop.
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        isDownloading = false;

                    } else if (status == DownloadManager.STATUS_FAILED) {
                        isDownloading = false;

                    }
                } else if (cursor != null) {
                    // The download entry is gone (e.g. cancelled)
                    isDownloading = false;
                }
            }
        }
    }


    /**
     * Targets one specific player package; when it is not installed an Activity shows the
     * no-player dialog, while a non-Activity context, which cannot show it, shows a toast.
     */
    public static void playFile(String filepath, Context context) {
        Log.d(TAG, "playFile: " + filepath);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setPackage("wiplayer.video.player");
        intent.setData(Uri.parse(filepath));
        // DownloadReceiver calls this with a context that is not an Activity
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            if (context instanceof Activity) {
                Utils.NoPlayerDialog((Activity) context);
            } else {
                Toast.makeText(context, "تطبيق البلاير مطلوب", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Does nothing until a download has been enqueued. DownloadManager.remove stops the download
     * and deletes any partial or finished file.
     */
    public void cancelDownload() {
        if (downloadManager != null) {
            downloadManager.remove(downloadId);
            Log.d(TAG, "Download canceled.");
        }
    }

    /**
     * Resumes with the fields saved by checkPermissionAndDownload. The caller must reduce the
     * launcher's per-permission results to this single boolean.
     */
    public void handlePermissionResult(boolean isGranted) {
        if (isGranted) {
            proceedWithDownload();
        } else {
            Toast.makeText(
                context,
                "Storage permission required for downloading",
                Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Ignores any intent whose action is not "PLAY_FILE" or that has no "filepath" extra.
     */
    public static class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("PLAY_FILE".equals(intent.getAction())) {
                String filePath = intent.getStringExtra("filepath");
                if (filePath != null) {
                    playFile(filePath, context);
                }
            }
        }
    }
}
