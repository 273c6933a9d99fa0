/*
 * Checks the pure rules behind the activity with plain JUnit: how the panel's services are parsed
 * and keyed, how watch history is built, read and reordered, how resume keys and positions are
 * derived, and the delays of the reconnect policy. The JSON uses single quotes, which org.json
 * accepts.
 */
package com.prineto.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class RulesTest
{
    /** The services' names and servers, or why parse rejected them. **/
    private static String parse(String services)
    {
        // Names and servers are concatenated with no separator between services; a rejection
        // yields the exception message instead.
        String parsed = "";
        try
        {
            for (ServiceCatalog.Service service : ServiceCatalog.parse(new JSONObject(services))) parsed += service.name + " " + service.server;
        }
        catch (Exception error)
        {
            parsed += error.getMessage();
        }
        return parsed;
    }

    @Test
    public void serviceCatalog()
    {
        // An object without "services" yields the single default service on ORIGINAL.
        assertEquals("StreamBox " + ServiceCatalog.ORIGINAL, parse("{}"));
        assertEquals("Invalid services", parse("{'services': {}}"));
        String off = "{'id': 'a', 'name': 'Off', 'server': 'ftp://a', 'enabled': false}";
        assertEquals("On http://b", parse("{'services': [" + off + ", {'id': 'a', 'name': 'On', 'server': 'http://b//'}]}"));
        assertEquals("Invalid service", parse("{'services': [" + off.replace("false", "true") + "]}"));
        // Twenty-six entries are refused even though all are disabled.
        assertEquals("Too many services", parse("{'services': [" + (off + ",").repeat(26) + "]}"));

        ServiceCatalog.Service legacy = new ServiceCatalog.Service("default", "A", ServiceCatalog.ORIGINAL);
        ServiceCatalog.Service other = new ServiceCatalog.Service("default", "A", "http://b");
        // Logins are keyed by "login-" and 64 hex digits, and the key changes with the server.
        assertTrue(ServiceCatalog.credentialKey(legacy).matches("login-[0-9a-f]{64}"));
        assertNotEquals(ServiceCatalog.credentialKey(legacy), ServiceCatalog.credentialKey(other));
        assertTrue(ServiceCatalog.legacyCompatible(legacy));
        assertFalse(ServiceCatalog.legacyCompatible(other));
        // Only id "default" on ORIGINAL counts as legacy-compatible.
        assertFalse(ServiceCatalog.legacyCompatible(new ServiceCatalog.Service("other", "A", ServiceCatalog.ORIGINAL)));
    }

    @Test
    public void watchHistory() throws Exception
    {
        // Types other than 1 and 2 get no storage key.
        assertEquals("", WatchHistory.storageKey("s", "u", 3));
        assertNull(WatchHistory.entry(new JSONObject("{'stream_id': '1a'}"), 1, null));
        assertNull(WatchHistory.entry(new JSONObject("{'series_id': 3}"), 2, null));
        JSONObject movie = WatchHistory.entry(new JSONObject("{'stream_id': 7, 'container_extension': 'm.kv'}")
                .put("name", "n".repeat(600)), 1, null);
        // The 600-character name is cut to 500, and the extension "m.kv" is replaced by "mp4".
        assertEquals("500 mp4", movie.getString("name").length() + " " + movie.get("container_extension"));
        JSONObject series = new JSONObject("{'series_id': 3, 'recent_episode_id': 30, 'recent_episode_extension': 'mkv'}");
        assertEquals("30", WatchHistory.entry(series, 2, null).get("recent_episode_id"));
        // A given episode overrides the stored recent episode, and its missing extension becomes
        // "mp4".
        series = WatchHistory.entry(series, 2, new JSONObject("{'id': 31, 'title': 'T'}"));
        assertEquals("31 T mp4", series.get("recent_episode_id") + " " + series.get("recent_episode_title") + " "
                + series.get("recent_episode_extension"));

        JSONArray stored = new JSONArray().put(series.put("stream_id", 99));
        // Ids run 0 to 4 and then 0 to 54, so names 5 to 9 repeat ids 0 to 4. Reading keeps the
        // first entry for each id and stops at 50, so names 0 to 4 are followed by 10 to 54.
        for (int i = 0; i < 60; i++) stored.put(new JSONObject().put("history_kind", 1).put("stream_id", i < 5 ? i : i - 5).put("name", i));
        JSONArray movies = WatchHistory.read(stored.toString(), 1);
        assertEquals("50 0 54", movies.length() + " " + movies.getJSONObject(0).get("name") + " " + movies.getJSONObject(49).get("name"));
        // The series entry is still read as a series despite its stream_id.
        assertEquals(1, WatchHistory.read(stored.toString(), 2).length());
        assertEquals(0, WatchHistory.read("[not json", 1).length());
        JSONArray remembered = WatchHistory.remember(movies, movies.getJSONObject(3));
        // Remembering the fourth entry moves it to the front, ahead of the old first.
        assertEquals("3 0", remembered.getJSONObject(0).get("name") + " " + remembered.getJSONObject(1).get("name"));
        // An entry with a non-numeric id leaves the very same array unchanged.
        assertEquals(movies, WatchHistory.remember(movies, new JSONObject("{'history_kind': 1, 'stream_id': 'x'}")));
    }

    @Test
    public void playback()
    {
        String key = WatchProgress.key("s", "u", "http://h/movie/u/p/12.mkv");
        // The key ignores host, password and extension.
        assertEquals(key, WatchProgress.key("s", "u", "https://other/movie/u/secret/12.mp4"));
        // Live streams and paths too short for the movie form get no key.
        assertEquals("", WatchProgress.key("s", "u", "http://h/live/u/p/12.ts") + WatchProgress.key("s", "u", "http://h/movie/12"));
        for (String other : new String[]{"s u series/u/p/12", "t u movie/u/p/12", "s v movie/u/p/12", "s u movie/u/p/13"})
            assertNotEquals(key, WatchProgress.key(other.split(" ")[0], other.split(" ")[1], "http://h/" + other.split(" ")[2] + ".mkv"));
        // A position of 999 or the full duration restarts at 0, 3000 resumes, and an unknown
        // duration of 0 keeps 3000.
        assertEquals("0 0 3000 3000", WatchProgress.restore(999, 5000) + " " + WatchProgress.restore(5000, 5000) + " "
                + WatchProgress.restore(3000, 5000) + " " + WatchProgress.restore(3000, 0));

        RecoveryPolicy policy = new RecoveryPolicy();
        assertEquals("1000 3000 8000 -1", policy.nextDelayMs(0) + " " + policy.nextDelayMs(0) + " " + policy.nextDelayMs(0) + " "
                + policy.nextDelayMs(0));
        // After the four failures, being ready at 1000 and then buffering until 61000 still gives
        // -1.
        policy.onReady(1000);
        policy.onBuffering(60999);
        assertEquals(-1, policy.nextDelayMs(61000));
        policy.onReady(61000);
        policy.onReady(62000);
        // Once ready from 61000 through 62000, a failure at 121000 starts again from the first
        // delay.
        assertEquals(1000, policy.nextDelayMs(121000));
    }
}
