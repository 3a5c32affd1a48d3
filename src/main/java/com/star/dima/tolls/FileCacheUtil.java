package com.star.dima.tolls;

import android.content.Context;
import android.util.Log;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Keeps a JSON array of movie responses in one file of the app's cache folder. Nothing expires;
 * the file lives until the cache folder is cleared.
 */
public class FileCacheUtil {

    private static final String TAG = "FileCacheUtil";

    /**
     * Returns null when the file does not exist or cannot be read or parsed.
     */
    public static JSONArray readMoviesFromCache(Context context, String fileName) {
        File file = new File(context.getCacheDir(), fileName);
        if (!file.exists()) {
            return null;
        }
        try {
            return new JSONArray(FileUtils.readFileToString(file, StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            // A corrupt file also reads as null, so the next save starts a fresh array and
            // overwrites the file.
            Log.e(TAG, "Error reading cache " + fileName + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Appends the movie to the cached array, starting a new array when there is none, and writes
     * the whole array back.
     */
    public static void saveMovieToCache(Context context, String fileName, JSONObject movie) {
        // Each save reads and rewrites the whole array. Saves to the same file must not run on two
        // threads at once, or one entry can be lost.
        JSONArray movies = readMoviesFromCache(context, fileName);
        if (movies == null) {
            movies = new JSONArray();
        }
        // Duplicates are not checked, so saving the same movie twice stores it twice.
        movies.put(movie);

        try {
            FileUtils.writeStringToFile(new File(context.getCacheDir(), fileName), movies.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "Error writing cache " + fileName + ": " + e.getMessage());
        }
    }
}
