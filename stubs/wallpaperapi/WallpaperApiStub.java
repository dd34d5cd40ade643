// Stand-in for the wallpaper API (https://wallpaper-api.example) and the image gallery host
// (https://wallpaper-gallery.example), which can't be had here. Both names resolve to 127.0.0.1.
package wallpaperapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WallpaperApiStub {
    private static final String RUNNING = "wallpaper.stub.running";
    private static HttpsServer server;
    private static final Map<String, Integer> RGB = new HashMap<>();
    static {
        String[] n = {"red", "orange", "yellow", "green", "blue", "purple", "black", "white", "brown"};
        int[] c = {0xD03030, 0xF08020, 0xF0D030, 0x30A040, 0x3060D0, 0x8040B0, 0x101010, 0xF4F4F4, 0x80502A};
        for (int i = 0; i < n.length; i++) RGB.put(n[i], c[i]);
    }

    private final String catalog;
    private final Map<String, JSONObject> byId = new LinkedHashMap<>();
    private final Map<String, JSONObject> byPath = new HashMap<>();
    private final Map<String, int[]> stats = new HashMap<>(); // likes, dislikes, downloads, views
    private final Map<String, Map<String, String>> votes = new HashMap<>();
    private final Map<String, LinkedHashSet<String>> favorites = new HashMap<>();
    private final Map<String, String> current = new HashMap<>();

    private WallpaperApiStub() throws Exception {
        catalog = new String(Files.readAllBytes(Paths.get("stubs/catalog.json")), StandardCharsets.UTF_8);
        JSONArray list = new JSONObject(catalog).getJSONArray("wallpapers");
        for (int i = 0; i < list.length(); i++) {
            JSONObject w = list.getJSONObject(i);
            byId.put(w.getString("id"), w);
            byPath.put(URI.create(w.getString("download_url")).getPath(), w);
            stats.put(w.getString("id"), new int[4]);
        }
    }

    /** Starts the server once per JVM (safe to call from every Robolectric sandbox). */
    public static void start() {
        synchronized (System.class) {
            if (System.getProperty(RUNNING) != null) return;
            try {
                WallpaperApiStub stub = new WallpaperApiStub();
                server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
                KeyStore ks = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
                    ks.load(in, "changeit".toCharArray());
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, "changeit".toCharArray());
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(kmf.getKeyManagers(), null, null);
                server.setHttpsConfigurator(new HttpsConfigurator(ssl));
                server.setExecutor(Executors.newFixedThreadPool(4, r -> {
                    Thread t = new Thread(r, "wallpaper-stub");
                    t.setDaemon(true);
                    return t;
                }));
                server.createContext("/", stub::handle);
                // The dispatcher thread inherits daemon status from the thread that starts the server.
                Thread starter = new Thread(server::start);
                starter.setDaemon(true);
                starter.start();
                starter.join();
            } catch (BindException e) {
                // already running (started by another class loader or process)
            } catch (Exception e) {
                throw new IllegalStateException("wallpaper stub failed to start", e);
            }
            System.setProperty(RUNNING, "true");
        }
    }

    /** Stops the server started here, so the app meets an unreachable API; start() brings it back. */
    public static void stop() {
        synchronized (System.class) {
            if (server != null) {
                server.stop(0);
                server = null;
                System.clearProperty(RUNNING);
            }
        }
    }

    private void handle(HttpExchange x) {
        try (x) {
            String path = x.getRequestURI().getPath();
            String route = x.getRequestMethod() + " " + path;
            Map<String, String> q = query(x.getRequestURI().getRawQuery());
            String client = q.getOrDefault("client_id", "");
            try {
                if (route.equals("GET /api/catalog/list")) {
                    json(x, 200, catalog);
                } else if (route.equals("GET /api/stats/read")) {
                    json(x, 200, statsRead(client).toString());
                } else if (route.equals("GET /api/preferences/read")) {
                    json(x, 200, profile(client).toString());
                } else if (route.equals("POST /api/stats")) {
                    JSONObject b = body(x);
                    json(x, 200, vote(b.getString("client_id"), b.getString("id"), b.getString("action")).toString());
                } else if (route.equals("POST /api/preferences")) {
                    JSONObject b = body(x);
                    json(x, 200, prefs(b.getString("client_id"), b.getString("id"), b.getString("action")).toString());
                } else if (x.getRequestMethod().equals("GET") && byPath.containsKey(path)) {
                    byte[] img = image(byPath.get(path));
                    x.getResponseHeaders().set("Content-Type", "image/jpeg");
                    x.sendResponseHeaders(200, img.length);
                    x.getResponseBody().write(img);
                } else {
                    error(x, 404, "not found: " + path);
                }
            } catch (JSONException | IllegalArgumentException e) {
                error(x, 400, String.valueOf(e.getMessage()));
            }
        } catch (IOException e) {
            // The client hung up, e.g. an activity that closed while its images loaded.
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static JSONObject body(HttpExchange x) throws Exception {
        byte[] raw = x.getRequestBody().readAllBytes();
        return new JSONObject(new String(raw, StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq < 0) continue;
            m.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void error(HttpExchange x, int code, String message) throws Exception {
        json(x, code, new JSONObject().put("error", message).toString());
    }

    private static void json(HttpExchange x, int code, String text) throws Exception {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(code, out.length);
        x.getResponseBody().write(out);
    }

    private void check(String id) {
        if (!byId.containsKey(id)) throw new IllegalArgumentException("unknown wallpaper id: " + id);
    }

    private static JSONObject counts(int[] s) throws JSONException {
        return new JSONObject().put("likes", s[0]).put("dislikes", s[1]).put("downloads", s[2]).put("views", s[3]);
    }

    private synchronized JSONObject statsRead(String client) throws JSONException {
        JSONObject all = new JSONObject();
        for (String id : byId.keySet()) all.put(id, counts(stats.get(id)));
        JSONObject mine = new JSONObject();
        for (Map.Entry<String, String> e : votes.getOrDefault(client, new HashMap<>()).entrySet()) {
            mine.put(e.getKey(), e.getValue());
        }
        return new JSONObject().put("wallpapers", all).put("user_votes", mine);
    }

    private synchronized JSONObject vote(String client, String id, String action) throws JSONException {
        check(id);
        int[] s = stats.get(id);
        Map<String, String> mine = votes.computeIfAbsent(client, k -> new HashMap<>());
        switch (action) {
            case "view": s[3]++; break;
            case "download": s[2]++; break;
            case "like":
            case "dislike":
                String old = mine.remove(id);
                if (old != null) {
                    int i = old.equals("like") ? 0 : 1;
                    s[i] = Math.max(0, s[i] - 1);
                }
                if (!action.equals(old)) {
                    mine.put(id, action);
                    s[action.equals("like") ? 0 : 1]++;
                }
                break;
            default: throw new IllegalArgumentException("unknown action: " + action);
        }
        return new JSONObject().put("stats", counts(s)).put("vote", mine.getOrDefault(id, ""));
    }

    private synchronized JSONObject prefs(String client, String id, String action) throws JSONException {
        check(id);
        if (action.equals("favorite_toggle")) {
            LinkedHashSet<String> fav = favorites.computeIfAbsent(client, k -> new LinkedHashSet<>());
            if (!fav.remove(id)) fav.add(id);
        } else if (action.equals("current_set")) {
            current.put(client, id);
        } else {
            throw new IllegalArgumentException("unknown action: " + action);
        }
        return profile(client);
    }

    private synchronized JSONObject profile(String client) throws JSONException {
        JSONObject p = new JSONObject()
                .put("favorites", new JSONArray(favorites.getOrDefault(client, new LinkedHashSet<>())));
        if (current.containsKey(client)) p.put("current", current.get(client));
        return new JSONObject().put("profile", p);
    }

    private static byte[] image(JSONObject w) throws Exception {
        int width = w.getInt("width"), height = w.getInt("height");
        JSONArray colors = w.getJSONArray("colors");
        int n = Math.max(1, colors.length());
        int[] row = new int[width];
        for (int x = 0; x < width; x++) {
            row[x] = colors.length() == 0 ? 0x808080 : RGB.getOrDefault(colors.getString(x * n / width), 0x808080);
        }
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) img.setRGB(0, y, width, 1, row, 0, width);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }
}
