package com.star.dima.downloadmm;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved queue of downloads in progress, kept as a Gson JSON array of DownloadVideo under one
 * SharedPreferences key. getList hands out the live list, so changes to it are what save writes.
 */
public class DownloadQueues {

    private static final String PREFS_NAME = "download_queues";
    private static final String KEY_IN_PROGRESS = "downloads_in_progress";

    private final List<DownloadVideo> list;

    private DownloadQueues(List<DownloadVideo> list) {
        this.list = list;
    }

    /**
     * Returns an empty queue when nothing was saved yet.
     */
    public static DownloadQueues load(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
            PREFS_NAME,
            Context.MODE_PRIVATE
        );
        // A null default tells "never saved" apart from a saved value.
        String json = preferences.getString(KEY_IN_PROGRESS, null);
        List<DownloadVideo> list = null;
        if (json != null) {
            list = new Gson().fromJson(
                json,
                new TypeToken<ArrayList<DownloadVideo>>() {}.getType()
            );
        }
        // Gson also gives null for a stored JSON null or an empty string, so every such case ends
        // in an empty list that can be added to.
        if (list == null) {
            list = new ArrayList<>();
        }
        return new DownloadQueues(list);
    }

    public List<DownloadVideo> getList() {
        return list;
    }

    public void save(Context context) {
        // Writes the whole list each time. apply() updates the in-memory preferences at once and
        // writes to disk in the background.
        String json = new Gson().toJson(list);
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_IN_PROGRESS, json)
            .apply();
    }
}
