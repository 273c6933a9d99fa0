/*
 * Stand-in for the IPTV panel and the IPTV server, which can't be had here: an HTTP server on this
 * machine that works its answers out from stubs/data.json and the request. The system properties
 * stub.port (18080) and stub.data (stubs/data.json) set where it listens and what it serves.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class PanelStub
{
    private static HttpServer server;

    /** Starts the server once for this JVM. **/
    public static synchronized void start() throws Exception
    {
        if (server != null) return;
        int port = Integer.getInteger("stub.port", 18080);
        JSONObject data = new JSONObject(Files.readString(Paths.get(System.getProperty("stub.data", "stubs/data.json")))
                .replace("{port}", "" + port));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] body = new byte[0];
            try
            {
                body = answer(data, exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8);
            }
            catch (Exception unknown) {}
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    /** The panel's JSON under /panel/, or the player API's answer for the query's user and action. **/
    private static String answer(JSONObject data, URI request) throws Exception
    {
        String path = request.getPath();
        if (path.startsWith("/panel/")) return data.get(path).toString();
        Map<String, String> query = new HashMap<>();
        for (String pair : request.getRawQuery().split("&"))
            query.put(pair.split("=")[0], URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
        String user = query.get("username"), password = query.get("password"), action = query.get("action");
        boolean auth = password != null && password.equals(data.getJSONObject("users").opt(user));
        if (action == null)
            return new JSONObject().put("user_info", new JSONObject().put("username", user).put("auth", auth ? 1 : 0)).toString();
        Object answer = data.getJSONObject(path).opt(action);
        if (answer instanceof JSONObject) answer = ((JSONObject) answer).opt(query.get("series_id"));
        return auth && answer != null ? answer.toString() : "[]";
    }
}
