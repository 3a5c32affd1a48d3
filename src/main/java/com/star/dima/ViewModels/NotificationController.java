/*
 * Keeps notification state in a private SharedPreferences file under three kinds of keys. One key
 * holds a JSON list of at most ten saved notifications, newest first. Another holds a set of ids
 * marked as read, and each content type has its own set of recently seen ids. Every update reads
 * the stored value into a fresh, modifiable collection, changes it, and writes it back with apply.
 * apply updates the in-memory preferences at once and writes to disk in the background.
 */
package com.star.dima.ViewModels;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.star.dima.Model.NotificationData;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NotificationController {

    private static final String TAG = "NotificationController";
    private static final String PREF_NAME = "NotificationPrefs";
    private static final String NOTIFICATIONS_KEY = "notifications";
    private static final String READ_NOTIFICATIONS_KEY = "readNotifications";
    private static final String LAST_IDS_KEY = "lastIds";
    /**
     * Caps both the per-type id sets and the saved notification list.
     */
    private static final int MAX_TRACKED_ITEMS = 10;

    private final SharedPreferences prefs;
    private final Gson gson;

    public NotificationController(Context context) {
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        gson = new Gson();
    }

    /**
     * Ids are stored under "lastIds_<type>", so each type keeps its own window of ten. Adding an
     * id that is already present leaves the set unchanged, so no trim happens.
     */
    public void saveLastNotification(String type, String id) {
        Set<String> lastIds = getLastIds(type);
        lastIds.add(id);

        // Keep only last MAX_TRACKED_ITEMS
        if (lastIds.size() > MAX_TRACKED_ITEMS) {
            // The source is a HashSet, so iteration order is not insertion order; the id just
            // saved is moved to the end so the trim keeps it, with some 9 of the older ids.
            List<String> idsList = new ArrayList<>(lastIds);
            idsList.remove(id);
            idsList.add(id);
            lastIds = new HashSet<>(
                idsList.subList(
                    idsList.size() - MAX_TRACKED_ITEMS,
                    idsList.size()
                )
            );
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet(LAST_IDS_KEY + "_" + type, lastIds);
        editor.apply();
    }

    private Set<String> getLastIds(String type) {
        // Copy: the set returned by SharedPreferences must not be modified
        return new HashSet<>(prefs.getStringSet(
            LAST_IDS_KEY + "_" + type,
            new HashSet<String>()
        ));
    }

    /**
     * Only ten ids are kept per type, so an id that was dropped by a trim counts as new again.
     */
    public boolean isNewContent(String type, String id) {
        Set<String> lastIds = getLastIds(type);
        return !lastIds.contains(id);
    }

    /**
     * A notification is a duplicate only when both its id and its type match a stored one, and a
     * duplicate is silently ignored. Stored entries need a non-null id and type, because equals is
     * called on them.
     */
    public void saveNotification(NotificationData notification) {
        List<NotificationData> notifications = getNotifications();

        // Check for duplicate notification
        boolean exists = false;
        for (NotificationData existingNotification : notifications) {
            if (
                existingNotification
                    .getId()
                    .equals(notification.getId()) &&
                existingNotification.getType().equals(notification.getType())
            ) {
                exists = true;
                break;
            }
        }

        if (!exists) {
            // Inserting at index 0 keeps the list newest first, so the trim below drops the
            // oldest.
            notifications.add(0, notification);

            // Keep only last MAX_TRACKED_ITEMS notifications
            if (notifications.size() > MAX_TRACKED_ITEMS) {
                // Example: ten stored, plus one new gives eleven, and subList(0, 10) drops the
                // last, oldest entry before the list is serialized.
                notifications =
                    notifications.subList(0, MAX_TRACKED_ITEMS);
            }

            SharedPreferences.Editor editor = prefs.edit();
            String json = gson.toJson(notifications);
            editor.putString(NOTIFICATIONS_KEY, json);
            editor.apply();
        }
    }

    /**
     * Returns an empty list when nothing has been saved yet. Otherwise each call decodes a new
     * list from JSON, so changing the returned list alters nothing until it is saved.
     */
    public List<NotificationData> getNotifications() {
        String json = prefs.getString(NOTIFICATIONS_KEY, null);
        if (json == null) {
            return new ArrayList<>();
        }

        Type type = new TypeToken<List<NotificationData>>() {}.getType();
        return gson.fromJson(json, type);
    }

    /**
     * Read state is keyed by id alone, not by type, and this set is never trimmed.
     */
    public void markAsRead(String notificationId) {
        Set<String> readNotifications = getReadNotifications();
        readNotifications.add(notificationId);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet(READ_NOTIFICATIONS_KEY, readNotifications);
        editor.apply();
    }

    public boolean isRead(String notificationId) {
        Set<String> readNotifications = getReadNotifications();
        return readNotifications.contains(notificationId);
    }

    private Set<String> getReadNotifications() {
        // Copy: the set returned by SharedPreferences must not be modified
        return new HashSet<>(prefs.getStringSet(
            READ_NOTIFICATIONS_KEY,
            new HashSet<String>()
        ));
    }

    /**
     * The per-type lastIds sets are kept, so isNewContent still returns the same answers after a
     * clear.
     */
    public void clearAllNotifications() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(NOTIFICATIONS_KEY);
        editor.remove(READ_NOTIFICATIONS_KEY);
        editor.apply();
    }
}
