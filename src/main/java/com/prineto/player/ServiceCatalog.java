/*
 * Turns the "services" array of a JSON config into validated Service records and falls back to one
 * default service when the array is absent. parse rejects the whole list on the first invalid
 * enabled entry instead of skipping that entry. credentialKey hashes id and server, so each
 * service gets its own storage key.
 */
package com.prineto.player;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class ServiceCatalog
{
    static final String ORIGINAL = "http://stream-origin.example";
    static final class Service
    {
        /**
         * server has its trailing slashes removed and is an http or https URL with a host, and
         * with no user info, query or fragment.
         */
        final String id, name, server;
        Service(String id, String name, String server)
        {
            this.id = id; this.name = name; this.server = server;
        }
        @Override public String toString() { return name; }
    }

    static List<Service> parse(JSONObject root) throws Exception
    {
        JSONArray raw = root.optJSONArray("services");
        // A "services" value that is present but not an array fails, while a missing one yields a
        // default entry built from the root "server" or ORIGINAL.
        if (root.has("services") && raw == null) throw new IllegalArgumentException("Invalid services");
        if (raw == null)
        {
            raw = new JSONArray().put(new JSONObject()
                    .put("id", "default").put("name", "StreamBox")
                    .put("server", root.optString("server", ORIGINAL)));
        }
        // The limit of 25 counts disabled entries too, because it is checked before any filtering.
        if (raw.length() > 25) throw new IllegalArgumentException("Too many services");
        List<Service> services = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < raw.length(); i++)
        {
            JSONObject item = raw.getJSONObject(i);
            // An entry without "enabled" counts as enabled; disabled entries skip validation and
            // do not reserve their id.
            if (!item.optBoolean("enabled", true)) continue;
            String id = item.getString("id").trim();
            String name = item.getString("name").trim();
            String server = item.getString("server").trim().replaceAll("/+$", "");
            URI uri = new URI(server);
            // ids.add returns false for a repeated id, so a duplicate enabled id rejects the whole
            // list.
            if (id.isEmpty() || id.length() > 80 || name.isEmpty() || name.length() > 120
                    || !ids.add(id)
                    || !("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))
                    || uri.getHost() == null || uri.getUserInfo() != null
                    || uri.getQuery() != null || uri.getFragment() != null)
                throw new IllegalArgumentException("Invalid service");
            services.add(new Service(id, name, server));
        }
        return services;
    }

    static String credentialKey(Service service)
    {
        try
        {
            // The newline separates id from server before hashing, and the key is "login-"
            // followed by 64 hex digits.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest((service.id + "\n"
                    + service.server).getBytes(StandardCharsets.UTF_8));
            StringBuilder key = new StringBuilder("login-");
            for (byte b : hash) key.append(String.format(Locale.ROOT, "%02x", b));
            return key.toString();
        }
        catch (Exception error) { throw new IllegalStateException(error); }
    }

    // True only for the built-in default service on the original server.
    static boolean legacyCompatible(Service service)
    {
        return "default".equals(service.id) && ORIGINAL.equals(service.server);
    }
}
