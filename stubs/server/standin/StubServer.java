// Stand-in for the app's servers (json_main, frame files, previews, card images, splash, referral, invite, delete), answering from stubs/data.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * One HTTP server on port 80 of the address that the hosts file (build/hosts) gives app.example,
 * cdn.example and assets.example (127.0.0.1). The paths differ, so the host is not looked at. Data is read from stubs/data
 * relative to the working directory: home.json, frames.json, splash.json, frames/, preview/,
 * images/ and pages/.
 */
public class StubServer {

    static final File DATA = new File("stubs/data");

    /** Every referrer sent to referral.php as {devid, src}, in arrival order. */
    public static final List<String[]> referrals = Collections.synchronizedList(new ArrayList<String[]>());

    /** Every id asked about with referral.php?check=, in arrival order. */
    public static final List<String> checks = Collections.synchronizedList(new ArrayList<String>());

    /** The refKey made for each devid by invite?devid=...&generate. */
    public static final Map<String, String> refKeys = new ConcurrentHashMap<>();

    /** While a test sets it, every request is answered 503, as by a server that is down. */
    public static volatile boolean down;

    private static HttpServer server;
    private static List<JSONObject> frames;

    /** Binds port 80 of app.example's address once; when another process already holds the port, that one answers. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            JSONArray all = new JSONArray(read(new File(DATA, "frames.json")));
            frames = Collections.synchronizedList(new ArrayList<JSONObject>());
            for (int i = 0; i < all.length(); i++) {
                frames.add(all.getJSONObject(i));
            }
            final HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("app.example"), 80), 0);
            s.createContext("/", StubServer::handle);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "StubServer");
                t.setDaemon(true);
                return t;
            }));
            // Started from a daemon thread, the dispatcher thread is a daemon too and never keeps
            // a test run alive.
            Thread starter = new Thread(s::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
        } catch (BindException e) {
            // already running
        } catch (IOException | InterruptedException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        new CountDownLatch(1).await();
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (down) {
                send(ex, 503, "text/plain", "Unavailable");
            } else if (path.equals("/json_main")) {
                jsonMain(ex, q);
            } else if (path.startsWith("/frames/") || path.startsWith("/preview/") || path.startsWith("/images/")) {
                String[] parts = path.split("/", 3);
                sendFile(ex, new File(new File(DATA, parts[1]), parts[2]));
            } else if (path.equals("/splash")) {
                File f = new File(DATA, "splash.json");
                send(ex, 200, "application/json", f.isFile() ? read(f).trim() : "");
            } else if (path.equals("/referral.php")) {
                if (q.containsKey("check")) {
                    checks.add(q.get("check"));
                    send(ex, 200, "application/json", "{\"premium\":\"false\"}");
                } else if (q.containsKey("devid") && q.containsKey("src")) {
                    referrals.add(new String[]{q.get("devid"), q.get("src")});
                    send(ex, 200, "text/plain", "OK");
                } else {
                    notFound(ex);
                }
            } else if (path.equals("/invite") && q.containsKey("generate")) {
                String key = refKeys.computeIfAbsent(q.getOrDefault("devid", ""),
                        d -> UUID.randomUUID().toString().replace("-", "").substring(0, 10));
                send(ex, 200, "application/json", new JSONObject().put("refKey", key).toString());
            } else if (path.equals("/delete")) {
                boolean removed = frames.removeIf(f -> f.optString("code").equals(q.getOrDefault("page", "")));
                if (removed) {
                    send(ex, 200, "text/plain", "OK");
                } else {
                    notFound(ex);
                }
            } else if (path.matches("/[A-Za-z0-9_-]+") && new File(DATA, "pages" + path + ".html").isFile()) {
                // A web page; {refKey} becomes the key sent, or the one made for the devid.
                String refKey = q.getOrDefault("refKey", "");
                if (refKey.isEmpty()) {
                    refKey = refKeys.getOrDefault(q.getOrDefault("devid", ""), "");
                }
                String page = read(new File(DATA, "pages" + path + ".html")).replace("{refKey}", refKey);
                send(ex, 200, "text/html; charset=utf-8", page);
            } else {
                notFound(ex);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", e.toString());
        } finally {
            ex.close();
        }
    }

    /** type=home, category (page = category id), search (page = term) or frame (page = code). */
    private static void jsonMain(HttpExchange ex, Map<String, String> q) throws IOException, JSONException {
        String type = q.getOrDefault("type", "");
        final String page = q.getOrDefault("page", "");
        JSONArray result = new JSONArray();
        if (type.equals("home")) {
            JSONObject home = new JSONObject(read(new File(DATA, "home.json")));
            // Every card list gets frameCount: the frames now in the card's category.
            for (String list : new String[]{"banners", "superbanners", "tiles", "supertiles", "openURL"}) {
                JSONArray cards = home.optJSONArray(list);
                for (int i = 0; cards != null && i < cards.length(); i++) {
                    JSONObject card = cards.getJSONObject(i);
                    long count = 0;
                    synchronized (frames) {
                        for (JSONObject f : frames) {
                            if (f.optString("luneCategory").equals(card.optString("luneCategory"))) {
                                count++;
                            }
                        }
                    }
                    card.put("frameCount", count);
                }
            }
            send(ex, 200, "application/json", home.toString());
            return;
        }
        String term = page.toLowerCase(Locale.ROOT);
        synchronized (frames) {
            for (JSONObject f : frames) {
                if (type.equals("category") && f.optString("luneCategory").equals(page)
                        || type.equals("search") && !term.isEmpty()
                        && (f.optString("luneName").toLowerCase(Locale.ROOT).contains(term)
                        || f.optString("luneCategory").toLowerCase(Locale.ROOT).contains(term))
                        || type.equals("frame") && f.optString("code").equals(page)) {
                    result.put(f);
                }
            }
        }
        if (type.equals("frame")) {
            // No such frame: an empty body, which sends the app back home.
            send(ex, 200, "application/json", result.length() == 0 ? "" : new JSONArray().put(result.get(0)).toString());
        } else if (type.equals("category") || type.equals("search")) {
            send(ex, 200, "application/json", result.toString());
        } else {
            notFound(ex);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                q.putIfAbsent(decode(key), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return q;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static void sendFile(HttpExchange ex, File f) throws IOException {
        if (!f.isFile() || f.getPath().contains("..")) {
            notFound(ex);
            return;
        }
        String name = f.getName();
        String type = name.endsWith(".webp") ? "image/webp" : name.endsWith(".png") ? "image/png"
                : name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(f.toPath()));
    }

    private static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/plain", "Not found");
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    /** Always with a Content-Length; FrameDownloadTask divides by it. */
    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
