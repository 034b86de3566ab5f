// Stand-in for the app's web back end, which cannot be had: a small HTTP server on this machine
// (the JDK's own) that serves the colouring pages in stubs/server/pages and keeps each user's
// saved paintings in a data folder. The app's URL strings point at it.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackEnd {

    /** The port that the app's URL strings name. */
    public static final int PORT = 8765;
    private static final String BASE = "http://localhost:" + PORT;
    private static final File STUBS = new File("stubs/server");

    private static HttpServer server;
    private static File data;

    private BackEnd() {
    }

    /** Starts the stand-in on loopback unless this process, or another, already serves the port. */
    public static synchronized void start(File dataFolder) throws IOException {
        if (server != null) {
            return;
        }
        data = dataFolder;
        data.mkdirs();
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (BindException e) {
            return;
        }
        server.createContext("/", BackEnd::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/api")) {
                reply(exchange, "application/json", api(query(exchange.getRequestURI().getRawQuery())).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/upload")) {
                reply(exchange, "application/json", upload(exchange).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/nothing.png")) {
                file(exchange, new File(STUBS, "nothing.png"));
            } else if (path.startsWith("/pages/")) {
                file(exchange, new File(STUBS, "pages/" + new File(path).getName()));
            } else if (path.startsWith("/paintings/")) {
                file(exchange, new File(data, new File(path).getName()));
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (JSONException e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private static JSONObject api(Map<String, String> q) throws JSONException, IOException {
        JSONObject answer = new JSONObject();
        String action = String.valueOf(q.get("action"));
        String user = q.get("user");
        String app = q.get("app");
        if (action.equals("colorCount")) {
            answer.put("colorCount", String.valueOf(pages().length));
        } else if (action.equals("coloringPages")) {
            JSONArray rows = new JSONArray();
            File[] pages = pages();
            for (int i = 0; i < pages.length; i++) {
                String name = pages[i].getName();
                rows.put(new JSONObject().put("id", String.valueOf(i + 1))
                        .put("title", name.substring(0, name.lastIndexOf('.')))
                        .put("thumb_url", BASE + "/pages/" + name));
            }
            answer.put("coloringPages", rows);
        } else if (action.equals("myColorings")) {
            answer.put("myColorings", paintings(user, app));
        } else if (action.equals("rename") || action.equals("delete")) {
            File meta = new File(data, q.get("painting") + ".properties");
            Properties painting = load(meta);
            if (owns(painting, user, app)) {
                if (action.equals("rename")) {
                    painting.setProperty("title", String.valueOf(q.get("title")));
                    save(meta, painting);
                    answer.put("status", "renamed");
                } else {
                    new File(data, q.get("painting") + ".jpg").delete();
                    meta.delete();
                    answer.put("status", "deleted");
                }
            }
        }
        return answer;
    }

    /** The paintings that user saved for app, newest first; with none, the nothing-saved row. */
    private static JSONArray paintings(String user, String app) throws JSONException, IOException {
        List<Properties> found = new ArrayList<Properties>();
        File[] files = data.listFiles((dir, name) -> name.endsWith(".properties"));
        for (File f : files == null ? new File[0] : files) {
            Properties painting = load(f);
            if (owns(painting, user, app)) {
                found.add(painting);
            }
        }
        found.sort((a, b) -> Long.compare(Long.parseLong(b.getProperty("id")), Long.parseLong(a.getProperty("id"))));
        JSONArray rows = new JSONArray();
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        for (Properties p : found) {
            rows.put(new JSONObject().put("id", p.getProperty("id")).put("title", p.getProperty("title"))
                    .put("artist", p.getProperty("user"))
                    .put("turn", date.format(new Date(Long.parseLong(p.getProperty("saved")))))
                    .put("thumb_url", BASE + "/paintings/" + p.getProperty("id") + ".jpg"));
        }
        if (found.isEmpty()) {
            rows.put(new JSONObject().put("id", "0").put("title", "Nothing saved yet: tap to paint")
                    .put("artist", "").put("turn", "").put("thumb_url", BASE + "/nothing.png"));
        }
        return rows;
    }

    private static boolean owns(Properties painting, String user, String app) {
        return painting != null && String.valueOf(user).equals(painting.getProperty("user"))
                && String.valueOf(app).equals(painting.getProperty("app"));
    }

    /** Stores the uploaded JPEG as a new painting; no "success" when no file came. */
    private static synchronized JSONObject upload(HttpExchange exchange) throws JSONException, IOException {
        JSONObject answer = new JSONObject();
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
        if (!boundary.find()) {
            return answer;
        }
        Map<String, byte[]> parts = multipart(exchange.getRequestBody().readAllBytes(), boundary.group(1));
        byte[] jpeg = parts.get("uploadedfile");
        if (jpeg == null || jpeg.length == 0) {
            return answer;
        }
        long id = 1;
        for (String name : data.list()) {
            if (name.endsWith(".properties")) {
                id = Math.max(id, Long.parseLong(name.substring(0, name.indexOf('.'))) + 1);
            }
        }
        try (OutputStream out = new FileOutputStream(new File(data, id + ".jpg"))) {
            out.write(jpeg);
        }
        String title = text(parts.get("title"));
        Properties painting = new Properties();
        painting.setProperty("id", String.valueOf(id));
        painting.setProperty("user", text(parts.get("user")));
        painting.setProperty("app", text(parts.get("app")));
        painting.setProperty("title", title.isEmpty() ? "Untitled" : title);
        painting.setProperty("saved", String.valueOf(System.currentTimeMillis()));
        save(new File(data, id + ".properties"), painting);
        return answer.put("success", "Saved \"" + painting.getProperty("title") + "\" to My paintings");
    }

    /** Splits a multipart/form-data body into its parts' bytes by field name. */
    private static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        String all = new String(body, StandardCharsets.ISO_8859_1); // one char a byte
        for (String part : all.split(Pattern.quote("--" + boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head < 0 ? "" : part.substring(0, head));
            if (name.find()) {
                String value = part.substring(head + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
                parts.put(name.group(1), value.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }

    private static String text(byte[] value) {
        return value == null ? "" : new String(value, StandardCharsets.UTF_8);
    }

    private static File[] pages() {
        File[] pages = new File(STUBS, "pages").listFiles((dir, name) -> name.endsWith(".png"));
        Arrays.sort(pages);
        return pages;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return q;
    }

    private static Properties load(File f) throws IOException {
        if (!f.isFile()) {
            return null;
        }
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(f)) {
            p.load(in);
        }
        return p;
    }

    private static void save(File f, Properties p) throws IOException {
        try (OutputStream out = new FileOutputStream(f)) {
            p.store(out, null);
        }
    }

    private static void file(HttpExchange exchange, File f) throws IOException {
        if (!f.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        reply(exchange, f.getName().endsWith(".png") ? "image/png" : "image/jpeg", Files.readAllBytes(f.toPath()));
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }
}
