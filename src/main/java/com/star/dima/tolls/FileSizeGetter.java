/*
 * Queries the size of a remote file on a background thread and reports it through a callback. Each
 * getFileSizeFromURL call queues one HTTP request on a single worker thread, so requests run one
 * at a time in call order. shutdown stops that worker, and any request made after it is rejected.
 */
package com.star.dima.tolls;

import android.os.Build;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileSizeGetter {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public interface FileSizeCallback {
        /**
         * Runs on the worker thread, not the main thread, so UI code must switch threads itself.
         */
        void onFileSizeObtained(Long fileSize);
        void onError(Exception e);
    }

    public void getFileSizeFromURL(String fileURL, FileSizeCallback callback) {
        executor.execute(() -> {
            HttpURLConnection httpConn = null;
            try {
                URL url = new URL(fileURL);
                httpConn = (HttpURLConnection) url.openConnection();
                int responseCode = httpConn.getResponseCode();

                // Always check HTTP response code first
                if (responseCode < 200 || responseCode > 299) {
                    throw new IOException("HTTP response code: " + responseCode);
                }

                // Stays 0 below API 24 because the long content-length getter only exists from
                // that level on; a server that sends no length yields -1.
                long fileSizeBytes = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    fileSizeBytes = httpConn.getContentLengthLong();
                }

                callback.onFileSizeObtained(fileSizeBytes);
            } catch (IOException e) {
                callback.onError(e);
            } finally {
                if (httpConn != null) {
                    httpConn.disconnect();
                }
            }
        });
    }

    public void shutdown() {
        executor.shutdown();
    }
}
