package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the crash-report server, on loopback. It keeps the installs and crashes it gets
 * for the caller to read, refuses an unknown key with 401, and answers version queries from the
 * versions published to it.
 */
public class ReportServer {
    public final List<JSONObject> installs = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> crashes = Collections.synchronizedList(new ArrayList<>());
    /** The app id of every version query, in order. */
    public final List<String> versionQueries = Collections.synchronizedList(new ArrayList<>());

    private final HttpServer server;
    private final Set<String> keys = ConcurrentHashMap.newKeySet();
    private final Map<String, JSONObject> versions = new ConcurrentHashMap<>();

    public ReportServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void addKey(String key) {
        keys.add(key);
    }

    /** Publishes a version of an app; a query gets the one with the highest build. */
    public void publish(String appId, int build, String versionShort) throws JSONException {
        JSONObject version = new JSONObject().put("build", build).put("versionShort", versionShort);
        versions.merge(appId, version, (old, added) -> old.optInt("build") >= build ? old : added);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JSONObject answer = new JSONObject();
        int status = 200;
        try {
            if (!keys.contains(exchange.getRequestHeaders().getFirst("X-Api-Key"))) {
                status = 401;
                answer.put("error", "unknown key");
            } else if (path.startsWith("/apps/latest/")) {
                String appId = path.substring("/apps/latest/".length());
                versionQueries.add(appId);
                Matcher asked = Pattern.compile("versionCode=(-?\\d+)").matcher(exchange.getRequestURI().getQuery());
                JSONObject latest = versions.get(appId);
                if (asked.find() && latest != null && latest.getInt("build") > Integer.parseInt(asked.group(1))) {
                    answer = latest;
                }
            } else {
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                if (path.equals("/installs")) {
                    installs.add(body);
                } else if (path.equals("/crashes")) {
                    crashes.add(body);
                } else if (path.equals("/errors")) {
                    JSONArray saved = body.getJSONArray("crashes");
                    for (int i = 0; i < saved.length(); i++) {
                        crashes.add(saved.getJSONObject(i));
                    }
                } else {
                    status = 404;
                }
            }
        } catch (JSONException e) {
            status = 400;
        }
        SpeechServer.send(exchange, status, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }
}
