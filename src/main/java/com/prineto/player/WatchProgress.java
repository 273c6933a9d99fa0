/*
 * Builds resume keys from a stream URL and decides whether a saved position should be used. key
 * returns an empty string for URLs other than movie or series paths, or when parsing fails.
 * restore turns very short or finished positions into a start from zero.
 */
package com.prineto.player;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

/** Device-local VOD resume storage. Keys contain no stream URLs or credentials. **/
final class WatchProgress
{
    static String key(String service, String username, String streamUrl)
    {
        try
        {
            // For a path "/movie/a/b/123.mp4", split gives 5 parts, with "movie" four from the end
            // and "123" as the id once the extension is removed.
            String[] parts = new URI(streamUrl).getRawPath().split("/");
            String type = parts.length >= 5 ? parts[parts.length - 4] : "";
            if (!type.equals("movie") && !type.equals("series")) return "";
            String id = parts[parts.length - 1].replaceFirst("\\.[^.]+$", "");
            String identity = service + "\n" + username + "\n" + type + "\n" + id;
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(identity.getBytes(StandardCharsets.UTF_8));
            StringBuilder key = new StringBuilder("watch-");
            for (byte b : hash) key.append(String.format(Locale.ROOT, "%02x", b));
            return key.toString();
        }
        catch (Exception ignored)
        {
            return "";
        }
    }

    static long restore(long saved, long duration)
    {
        // Positions under one second restart from 0, and a duration of 0 or less skips the
        // finished-title check.
        if (saved < 1000) return 0;
        if (duration > 0 && saved >= duration) return 0; // Finished title.
        return saved;
    }
}
