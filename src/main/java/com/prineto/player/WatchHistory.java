/*
 * Keeps recently watched movies (type 1) and series (type 2) as JSON arrays, newest first, with at
 * most 50 entries. entry turns an item into a stored record. read parses stored text back through
 * the same step and drops repeated ids. remember puts a new item in front and removes older copies
 * of its id. storageKey gives each service, user and type its own key.
 */
package com.prineto.player;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Device-local recently watched movies and series. **/
final class WatchHistory
{
    static final int LIMIT = 50;

    static String storageKey(String service, String user, int type)
    {
        // Any type other than 1 or 2 yields an empty string instead of a key.
        if (type != 1 && type != 2) return "";
        try
        {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest((service + "\n" + user + "\n" + type).getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder("recent-");
            for (byte b : hash) builder.append(String.format(Locale.ROOT, "%02x", b));
            return builder.toString();
        }
        catch (Exception error)
        {
            throw new IllegalStateException(error);
        }
    }

    private static String field(JSONObject item, String name, int max)
    {
        String value = item.optString(name, "");
        // Longer values are cut to max characters; for example a 600-character name keeps its
        // first 500.
        return value.length() <= max ? value : value.substring(0, max);
    }

    private static String extension(String value)
    {
        // Only 1 to 12 ASCII letters or digits are kept; for example "mkv" stays, while "../x" or
        // an empty value becomes "mp4".
        return value.matches("[A-Za-z0-9]{1,12}") ? value : "mp4";
    }

    static JSONObject entry(JSONObject item, int type, JSONObject episode)
    {
        if (item == null || (type != 1 && type != 2)) return null;
        try
        {
            String idName = type == 1 ? "stream_id" : "series_id";
            String id = item.optString(idName);
            // The id must be 1 to 30 digits; org.json turns a numeric id such as 123 into "123",
            // so numeric and string ids are both accepted.
            if (!id.matches("[0-9]{1,30}")) return null;
            JSONObject result = new JSONObject()
                    .put("history_kind", type).put(idName, id)
                    .put("name", field(item, "name", 500));
            if (type == 1)
            {
                result.put("stream_icon", field(item, "stream_icon", 2048))
                        .put("container_extension",
                                extension(item.optString("container_extension", "mp4")));
            }
            else
            {
                // With an episode, its id, title and extension are used; without one, the stored
                // recent_episode_* fields are carried over, so records re-read from storage keep
                // their episode.
                String episodeId = episode == null ? item.optString("recent_episode_id") : episode.optString("id");
                if (!episodeId.matches("[0-9]{1,30}")) return null;
                result.put("cover", field(item, "cover", 2048))
                        .put("recent_episode_id", episodeId)
                        .put("recent_episode_title", episode == null ? field(item,
                                "recent_episode_title", 500) : field(episode, "title", 500))
                        .put("recent_episode_extension", extension(episode == null
                                ? item.optString("recent_episode_extension", "mp4")
                                : episode.optString("container_extension", "mp4")));
            }
            return result;
        }
        catch (Exception error)
        {
            // Any JSON failure yields null, which read and remember treat as an item to skip.
            return null;
        }
    }

    static JSONArray read(String encoded, int type)
    {
        JSONArray result = new JSONArray();
        // Null text or text over 262144 characters gives an empty list without parsing.
        if (encoded == null || encoded.length() > 262144) return result;
        try
        {
            JSONArray raw = new JSONArray(encoded);
            Set<String> seen = new HashSet<>();
            for (int i = 0; i < raw.length() && result.length() < LIMIT; i++)
            {
                JSONObject rawItem = raw.optJSONObject(i);
                JSONObject item = entry(rawItem, type, null);
                // A null rawItem makes entry return null, so the check stops before rawItem is
                // used; entries stored under the other kind are skipped.
                if (item == null || rawItem.optInt("history_kind") != type) continue;
                String id = item.optString(type == 1 ? "stream_id" : "series_id");
                // The first occurrence of an id wins, so with newest-first order older duplicates
                // are dropped.
                if (seen.add(id)) result.put(item);
            }
        }
        catch (Exception ignored) {}
        return result;
    }

    static JSONArray remember(JSONArray previous, JSONObject item)
    {
        // The item must carry history_kind, as records built by entry do; an unusable item leaves
        // previous unchanged.
        if (item == null) return previous;
        int type = item.optInt("history_kind");
        JSONObject entry = entry(item, type, null);
        if (entry == null) return previous;
        JSONArray result = new JSONArray().put(entry);
        String id = entry.optString(type == 1 ? "stream_id" : "series_id");
        // previous is filtered through read for the same type; for example [A, B, C] with B
        // remembered again becomes [B, A, C].
        JSONArray old = read(previous.toString(), type);
        for (int i = 0; i < old.length() && result.length() < LIMIT; i++)
        {
            JSONObject oldItem = old.optJSONObject(i);
            if (!id.equals(oldItem.optString(type == 1 ? "stream_id" : "series_id")))
                result.put(oldItem);
        }
        return result;
    }
}
