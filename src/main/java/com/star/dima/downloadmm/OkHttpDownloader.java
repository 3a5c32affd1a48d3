package com.star.dima.downloadmm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads one file at a time on the calling thread; performDownload blocks until the transfer
 * ends. cancelDownload may be called from any other thread and ends the transfer silently.
 */
public class OkHttpDownloader {

    private static final int BUFFER_SIZE = 8192;

    private final OkHttpClient client = new OkHttpClient();
    /**
     * The call of the transfer in progress, or null; read by cancelDownload on another thread.
     */
    private volatile Call currentCall;

    public interface ProgressCallback {
        /**
         * progress is a percentage of the Content-Length, or -1 when the server sends none.
         */
        void onProgressUpdate(int progress, long downloadedBytes);
        void onComplete(String filename);
        void onError(String error);
    }

    /**
     * Writes the body to dir/name.type, replacing any earlier file of that name. A cancelled
     * transfer reports neither onComplete nor onError and leaves the partial file in place.
     */
    public void performDownload(String url, String name, String type, File dir, ProgressCallback callback) {
        File file = new File(dir, name + "." + type);
        Call call = client.newCall(new Request.Builder().url(url).build());
        // Set before execute so that cancelDownload can reach a call that is still connecting.
        currentCall = call;

        try (Response response = call.execute()) {
            if (!response.isSuccessful()) {
                callback.onError("HTTP response code: " + response.code());
                return;
            }

            ResponseBody body = response.body();
            // contentLength is -1 when the server sends no Content-Length.
            long totalBytes = body.contentLength();
            long downloadedBytes = 0;
            byte[] buffer = new byte[BUFFER_SIZE];

            // Opening a FileOutputStream truncates an existing file of that name.
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // Checked before each write, so a cancelled call writes nothing more and stops
                    // without a callback.
                    if (call.isCanceled()) {
                        return;
                    }
                    out.write(buffer, 0, read);
                    downloadedBytes += read;
                    // Multiplied before dividing, in long, so 512 of 2048 bytes gives 25, not 0. A
                    // length of 0 or -1 gives -1.
                    int progress = totalBytes > 0 ? (int) (downloadedBytes * 100 / totalBytes) : -1;
                    callback.onProgressUpdate(progress, downloadedBytes);
                }
            }

            // A cancel that lands after the last read still suppresses onComplete.
            if (call.isCanceled()) {
                return;
            }
            callback.onComplete(file.getAbsolutePath());
        } catch (IOException e) {
            // Cancelling closes the connection, which surfaces here as an IOException.
            if (!call.isCanceled()) {
                callback.onError(e.getMessage());
            }
        } finally {
            // Clears only its own call, so a newer transfer that has already replaced it can still
            // be cancelled.
            if (currentCall == call) {
                currentCall = null;
            }
        }
    }

    /**
     * Does nothing when no transfer is running.
     */
    public void cancelDownload() {
        Call call = currentCall;
        if (call != null) {
            call.cancel();
        }
    }
}
