package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the speech server and its sign-in, on loopback. It splits the text of a session
 * into sentences and answers each numbered request with one of them as the multipart reply the
 * library reads: a JSON header and a plain 16-bit PCM tone, 50 ms a letter or digit, so that a
 * sentence of punctuation alone is silent (it renders no speech and encodes no MP3).
 */
public class SpeechServer {
    static final String SEPARATOR = "----BD**TTS++LIB";

    /** Every form the server got, in order. */
    public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<>());
    /** How long each synthesis answer waits, for tries that cancel a request in flight. */
    public volatile long delayMillis;

    private final HttpServer server;
    private final Map<String, List<String>> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> apps = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public SpeechServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/text2audio", this::synthesize);
        server.createContext("/oauth/2.0/token", this::signIn);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Lets an app with this API key and secret key sign in. */
    public void addApp(String apiKey, String secretKey) {
        apps.put(apiKey, secretKey);
    }

    public void stop() {
        server.stop(0);
    }

    private void signIn(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        String secret = apps.get(form.getOrDefault("client_id", ""));
        if (secret == null || !secret.equals(form.get("client_secret"))) {
            send(exchange, 401, "application/json", new JSONObject(Map.of("error", "invalid_client")).toString().getBytes());
            return;
        }
        String token = java.util.UUID.randomUUID().toString();
        tokens.add(token);
        send(exchange, 200, "application/json",
                new JSONObject(Map.of("access_token", token, "expires_in", 2592000)).toString().getBytes());
    }

    private void synthesize(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        requests.add(form);
        try {
            Thread.sleep(delayMillis);
        } catch (InterruptedException e) {
            return;
        }
        String sn = form.get("sn");
        int idx = Integer.parseInt(form.get("idx"));
        if (idx == 1) {
            if (!tokens.contains(form.getOrDefault("tok", "")) && form.getOrDefault("pdt", "").isEmpty()) {
                error(exchange, 502, "no valid token or pdt");
                return;
            }
            String cod = form.getOrDefault("cod", "");
            String charset = cod.equals("0") ? "gb18030" : cod.equals("1") ? "big5" : "utf-8";
            List<String> segments = new ArrayList<>();
            for (String sentence : URLDecoder.decode(form.getOrDefault("tex", ""), charset).split("(?<=[.!?;,。！？；，])")) {
                if (!sentence.trim().isEmpty()) {
                    segments.add(sentence.trim());
                }
            }
            if (segments.isEmpty()) {
                error(exchange, 501, "text is empty");
                return;
            }
            sessions.put(sn, segments);
        }
        List<String> segments = sessions.get(sn);
        if (segments == null || idx < 1 || idx > segments.size()) {
            error(exchange, 503, "unknown sn or idx");
            return;
        }
        JSONObject header = new JSONObject(Map.of("err_no", 0, "sn", sn,
                "idx", idx == segments.size() ? -idx : idx, "percent", idx * 100 / segments.size()));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write((SEPARATOR + header + SEPARATOR).getBytes(StandardCharsets.UTF_8));
        body.write(tone((int) segments.get(idx - 1).codePoints().filter(Character::isLetterOrDigit).count() * 800));
        body.write(SEPARATOR.getBytes(StandardCharsets.UTF_8));
        send(exchange, 200, "multipart/form-data; boundary=--BD**TTS++LIB", body.toByteArray());
    }

    // a 440 Hz tone, 16-bit little-endian PCM at 16000 Hz
    private static byte[] tone(int samples) {
        byte[] pcm = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000));
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        return pcm;
    }

    private static void error(HttpExchange exchange, int errNo, String message) throws IOException {
        send(exchange, 200, "application/json",
                new JSONObject(Map.of("err_no", errNo, "err_msg", message)).toString().getBytes());
    }

    static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) {
                form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
