/*
 * Builds an EpisodeModel field by field from one JSON object, as a custom Gson deserializer.
 * Scalar keys go through the OrDefault helpers, which swap a missing or JSON-null value for 0, an
 * empty string or false. The nested guid, title and content objects are read the same way.
 * repeatable_fields and _links are handed to a separate plain Gson instance.
 */
package com.star.dima.tolls;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.star.dima.Model.EpisodeModel;
import com.star.dima.Model.ServerModel;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RepeatableFieldsServerModelDeserializer implements JsonDeserializer<EpisodeModel> {
    @Override
    public EpisodeModel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        EpisodeModel episode = new EpisodeModel();
        JsonObject jsonObject = json.getAsJsonObject();

        // getAsInt also accepts numeric strings: "id": "42" gives 42 and "id": null gives 0, but
        // "id": "abc" throws NumberFormatException out of deserialize.
        episode.setId(getAsIntOrDefault(jsonObject, "id", 0));
        episode.setDate(getAsStringOrDefault(jsonObject, "date", ""));
        episode.setDateGmt(getAsStringOrDefault(jsonObject, "date_gmt", ""));

        // guid must be present as an object, because getAsJsonObject returns null for a missing
        // key and the helper then reads from that result; the same holds for title and content
        // below.
        JsonObject guidObject = jsonObject.getAsJsonObject("guid");
        episode.setRenderedGuid(getAsStringOrDefault(guidObject, "rendered", ""));

        episode.setModified(getAsStringOrDefault(jsonObject, "modified", ""));
        episode.setModifiedGmt(getAsStringOrDefault(jsonObject, "modified_gmt", ""));
        episode.setSlug(getAsStringOrDefault(jsonObject, "slug", ""));
        episode.setStatus(getAsStringOrDefault(jsonObject, "status", ""));
        episode.setType(getAsStringOrDefault(jsonObject, "type", ""));
        episode.setLink(getAsStringOrDefault(jsonObject, "link", ""));

        JsonObject titleObject = jsonObject.getAsJsonObject("title");
        episode.setRenderedTitle(getAsStringOrDefault(titleObject, "rendered", ""));

        JsonObject contentObject = jsonObject.getAsJsonObject("content");
        episode.setRenderedContent(getAsStringOrDefault(contentObject, "rendered", ""));
        // protected is read from inside content, not from the top level; the string "true" is also
        // read as true.
        episode.setContentProtected(getAsBooleanOrDefault(contentObject, "protected", false));

        episode.setAuthor(getAsIntOrDefault(jsonObject, "author", 0));
        episode.setFeaturedMedia(getAsIntOrDefault(jsonObject, "featured_media", 0));
        episode.setCommentStatus(getAsStringOrDefault(jsonObject, "comment_status", ""));
        episode.setTemplate(getAsStringOrDefault(jsonObject, "template", ""));
        episode.setEditLock(getAsStringOrDefault(jsonObject, "_edit_lock", ""));

        // These values are kept as strings whatever JSON primitive they arrive as, so a JSON
        // number 3 becomes "3".
        episode.setIds(getAsStringOrDefault(jsonObject, "ids", ""));
        episode.setTemporada(getAsStringOrDefault(jsonObject, "temporada", ""));
        episode.setEpisodio(getAsStringOrDefault(jsonObject, "episodio", ""));
        episode.setSerie(getAsStringOrDefault(jsonObject, "serie", ""));
        episode.setEpisode_name(getAsStringOrDefault(jsonObject, "episode_name", ""));
        episode.setAirDate(getAsStringOrDefault(jsonObject, "air_date", ""));
        episode.setEditLast(getAsStringOrDefault(jsonObject, "_edit_last", ""));
        episode.setRepeatable_fields(getServerModelList(jsonObject, "repeatable_fields"));

        episode.setDtViewsCount(getAsStringOrDefault(jsonObject, "dt_views_count", ""));
        episode.setImagenes(getAsStringOrDefault(jsonObject, "imagenes", ""));
        episode.setDtBackdrop(getAsStringOrDefault(jsonObject, "dt_backdrop", ""));
        episode.setThumbnailId(getAsStringOrDefault(jsonObject, "_thumbnail_id", ""));

        episode.setLinks(getLinkMap(jsonObject.getAsJsonObject("_links")));

        return episode;
    }

    // Helper methods
    private int getAsIntOrDefault(JsonObject json, String key, int defaultValue) {
        JsonElement element = json.get(key);
        return element != null && !element.isJsonNull() ? element.getAsInt() : defaultValue;
    }

    private String getAsStringOrDefault(JsonObject json, String key, String defaultValue) {
        JsonElement element = json.get(key);
        return element != null && !element.isJsonNull() ? element.getAsString() : defaultValue;
    }

    private boolean getAsBooleanOrDefault(JsonObject json, String key, boolean defaultValue) {
        JsonElement element = json.get(key);
        return element != null && !element.isJsonNull() ? element.getAsBoolean() : defaultValue;
    }

    private List<String> getAsStringListOrDefault(JsonObject json, String key, List<String> defaultValue) {
        JsonElement element = json.get(key);
        if (element != null && element.isJsonArray()) {
            List<String> list = new ArrayList<>();
            for (JsonElement item : element.getAsJsonArray()) {
                list.add(item.getAsString());
            }
            return list;
        }
        return defaultValue;
    }

    /**
     * Anything other than an array, including a missing key, gives a new empty list rather than
     * null. Array items are mapped by a fresh Gson using default reflection, not through this
     * deserializer.
     */
    private List<ServerModel> getServerModelList(JsonObject json, String key) {
        JsonElement element = json.get(key);
        if (element != null && element.isJsonArray()) {
            Type listType = new TypeToken<List<ServerModel>>(){}.getType();
            return new Gson().fromJson(element, listType);
        }
        return new ArrayList<>();
    }

    /**
     * Maps each relation name under _links to its list of Link objects, so {"self": [{...}]} gives
     * one key, self, with a one-item list. A new Gson is created on each call, as in
     * getServerModelList.
     */
    private Map<String, List<EpisodeModel.Link>> getLinkMap(JsonObject linksObject) {
        Type mapType = new TypeToken<Map<String, List<EpisodeModel.Link>>>(){}.getType();
        return new Gson().fromJson(linksObject, mapType);
    }
}
