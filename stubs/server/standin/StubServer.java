// Stand-in for the app's servers (json_main, frame files, previews, card images, splash, referral, invite, delete), answering from stubs/data.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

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

    private static HttpServer server;
    private static List<Object> frames;

    /** Binds port 80 of app.example's address once; when another process already holds the port, that one answers. */
    @SuppressWarnings("unchecked")
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            frames = Collections.synchronizedList((List<Object>) parse(read(new File(DATA, "frames.json"))));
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
        } catch (IOException | InterruptedException e) {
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
            if (path.equals("/json_main")) {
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
                send(ex, 200, "application/json", toJson(Collections.singletonMap("refKey", key)));
            } else if (path.equals("/delete")) {
                boolean removed = frames.removeIf(f -> str(f, "code").equals(q.getOrDefault("page", "")));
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
    @SuppressWarnings("unchecked")
    private static void jsonMain(HttpExchange ex, Map<String, String> q) throws IOException {
        String type = q.getOrDefault("type", "");
        final String page = q.getOrDefault("page", "");
        List<Object> result = new ArrayList<>();
        if (type.equals("home")) {
            Map<String, Object> home = (Map<String, Object>) parse(read(new File(DATA, "home.json")));
            // Every card list gets frameCount: the frames now in the card's category.
            for (String list : new String[]{"banners", "superbanners", "tiles", "supertiles", "openURL"}) {
                for (Object card : (List<Object>) home.getOrDefault(list, new ArrayList<>())) {
                    long count = 0;
                    synchronized (frames) {
                        for (Object f : frames) {
                            if (str(f, "luneCategory").equals(str(card, "luneCategory"))) {
                                count++;
                            }
                        }
                    }
                    ((Map<String, Object>) card).put("frameCount", count);
                }
            }
            send(ex, 200, "application/json", toJson(home));
            return;
        }
        String term = page.toLowerCase(Locale.ROOT);
        synchronized (frames) {
            for (Object f : frames) {
                if (type.equals("category") && str(f, "luneCategory").equals(page)
                        || type.equals("search") && !term.isEmpty()
                        && (str(f, "luneName").toLowerCase(Locale.ROOT).contains(term)
                        || str(f, "luneCategory").toLowerCase(Locale.ROOT).contains(term))
                        || type.equals("frame") && str(f, "code").equals(page)) {
                    result.add(f);
                }
            }
        }
        if (type.equals("frame")) {
            // No such frame: an empty body, which sends the app back home.
            send(ex, 200, "application/json", result.isEmpty() ? "" : toJson(result.subList(0, 1)));
        } else if (type.equals("category") || type.equals("search")) {
            send(ex, 200, "application/json", toJson(result));
        } else {
            notFound(ex);
        }
    }

    private static String str(Object map, String key) {
        Object v = ((Map<?, ?>) map).get(key);
        return v == null ? "" : v.toString();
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

    // A small JSON reader and writer: objects keep their key order; numbers become Long or Double.

    static Object parse(String text) {
        int[] pos = {0};
        Object value = value(text, pos);
        skip(text, pos);
        if (pos[0] != text.length()) {
            throw new IllegalArgumentException("JSON: text after the value at " + pos[0]);
        }
        return value;
    }

    private static void skip(String s, int[] pos) {
        while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0]))) {
            pos[0]++;
        }
    }

    private static Object value(String s, int[] pos) {
        skip(s, pos);
        char c = s.charAt(pos[0]);
        if (c == '{') {
            Map<String, Object> map = new LinkedHashMap<>();
            pos[0]++;
            skip(s, pos);
            if (s.charAt(pos[0]) == '}') {
                pos[0]++;
                return map;
            }
            while (true) {
                skip(s, pos);
                String key = string(s, pos);
                skip(s, pos);
                expect(s, pos, ':');
                map.put(key, value(s, pos));
                skip(s, pos);
                if (s.charAt(pos[0]++) == '}') {
                    return map;
                }
            }
        } else if (c == '[') {
            List<Object> list = new ArrayList<>();
            pos[0]++;
            skip(s, pos);
            if (s.charAt(pos[0]) == ']') {
                pos[0]++;
                return list;
            }
            while (true) {
                list.add(value(s, pos));
                skip(s, pos);
                if (s.charAt(pos[0]++) == ']') {
                    return list;
                }
            }
        } else if (c == '"') {
            return string(s, pos);
        } else if (s.startsWith("true", pos[0]) || s.startsWith("null", pos[0])) {
            pos[0] += 4;
            return s.startsWith("true", pos[0] - 4) ? Boolean.TRUE : null;
        } else if (s.startsWith("false", pos[0])) {
            pos[0] += 5;
            return Boolean.FALSE;
        }
        int start = pos[0];
        while (pos[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos[0])) >= 0) {
            pos[0]++;
        }
        String number = s.substring(start, pos[0]);
        if (number.isEmpty()) {
            throw new IllegalArgumentException("JSON: unexpected '" + c + "' at " + start);
        }
        return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
    }

    private static void expect(String s, int[] pos, char c) {
        if (s.charAt(pos[0]++) != c) {
            throw new IllegalArgumentException("JSON: expected '" + c + "' at " + (pos[0] - 1));
        }
    }

    private static String string(String s, int[] pos) {
        expect(s, pos, '"');
        StringBuilder sb = new StringBuilder();
        while (true) {
            char c = s.charAt(pos[0]++);
            if (c == '"') {
                return sb.toString();
            }
            if (c == '\\') {
                char e = s.charAt(pos[0]++);
                if (e == 'u') {
                    sb.append((char) Integer.parseInt(s.substring(pos[0], pos[0] + 4), 16));
                    pos[0] += 4;
                } else {
                    sb.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
                }
            } else {
                sb.append(c);
            }
        }
    }

    static String toJson(Object v) {
        StringBuilder sb = new StringBuilder();
        write(sb, v);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object v) {
        if (v instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                sb.append(sep);
                write(sb, e.getKey().toString());
                sb.append(':');
                write(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (v instanceof List) {
            sb.append('[');
            String sep = "";
            for (Object o : (List<?>) v) {
                sb.append(sep);
                write(sb, o);
                sep = ",";
            }
            sb.append(']');
        } else if (v instanceof String) {
            sb.append('"');
            for (char c : ((String) v).toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            sb.append('"');
        } else {
            sb.append(v);
        }
    }
}
