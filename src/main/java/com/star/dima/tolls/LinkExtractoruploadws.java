/*
 * Downloads a web page, scans its script blocks for a video source URL and hands the result to the
 * caller on the main thread. fetchAndExtractLink parses the page with Jsoup on a single worker
 * thread and runs extractVideoLink over each script in document order, stopping at the first hit.
 * postResult moves every outcome onto the main looper. A found link, the no-match text and error
 * messages all arrive through onLinkExtracted as plain strings, so callers tell them apart by
 * content.
 */
package com.star.dima.tolls;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class LinkExtractoruploadws {

    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    private Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    public interface LinkExtractionCallback {
        void onLinkExtracted(String link);
    }

    public void fetchAndExtractLink(String url, LinkExtractionCallback callback) {
        executorService.execute(() -> {
            try {
                Document doc = Jsoup.connect(url).get();
                Elements scripts = doc.select("script");
                for (Element script : scripts) {
                    String scriptContent = script.html();
                    Log.d("TAG", "fetchAndExtractLink: "+scriptContent);
                    String link = extractVideoLink(scriptContent);
                    Log.d("TAG", "fetchAndExtractLink: "+link);
                    if (link != null) {
                        postResult(link, callback);
                        return;
                    }
                }
                postResult("No link found", callback);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                postResult("Error: " + e.getMessage(), callback);
            }
        });
    }

    // Picks the first URL out of a `sources: ["..."]` entry in the script
    private String extractVideoLink(String scriptContent) {
        Pattern pattern = Pattern.compile("sources:\\s*\\[\"(https?://[^\"]+)\"\\]");
        Matcher matcher = pattern.matcher(scriptContent);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }


    private void postResult(final String result, final LinkExtractionCallback callback) {
        mainThreadHandler.post(() -> {
            if (callback != null) {
                callback.onLinkExtracted(result);
            }
        });
    }
}
