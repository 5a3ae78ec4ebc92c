package petserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replacement for the pet server and the update server, which cannot be had: it serves on
 * 127.0.0.1 what a folder holds, and nothing fixed in its code.
 * <ul>
 * <li>models/&lt;id&gt;.json: a catalog entry (modelID, name, author, version, isVoice, isMessage,
 * mb); models/&lt;id&gt;.zip and models/&lt;id&gt;.jpg: its package and preview.</li>
 * <li>update.json: {"id": "&lt;version code&gt;", "file": "&lt;a file of the folder&gt;"}.</li>
 * </ul>
 * GET .../app answers {"shop":{"models":[...]}} with the entries, their url and preview pointing
 * back here; GET .../login?token=T answers {"token":T} and keeps T in logins; GET
 * .../getManhuaVersion.php answers {"result":{"id":..., "verUrl":...}}; GET /files/&lt;path&gt;
 * serves that file of the folder, from byte N on for a "RANGE: bytes=N-" header.
 */
public class PetServer {
    private final File folder;
    private final HttpServer server;
    public final List<String> logins = Collections.synchronizedList(new ArrayList<String>());

    public PetServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Where the pet API is: the base its app, login and file paths hang from. */
    public String getBase() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public String getUpdateUrl() {
        return getBase() + "plus/android/getManhuaVersion.php?action=ralmevio";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        try {
            if (path.startsWith("/files/")) {
                serveFile(ex, new File(folder, URLDecoder.decode(path.substring(7), "UTF-8")));
            } else if (path.endsWith("/app")) {
                sendJson(ex, new JSONObject().put("shop", new JSONObject().put("models", catalog())));
            } else if (path.endsWith("/login")) {
                String token = param(query, "token");
                logins.add(token);
                sendJson(ex, new JSONObject().put("token", token));
            } else if (path.endsWith("/getManhuaVersion.php")) {
                JSONObject update = new JSONObject(read(new File(folder, "update.json")));
                sendJson(ex, new JSONObject().put("result", new JSONObject()
                        .put("id", update.getString("id"))
                        .put("verUrl", getBase() + "files/" + update.getString("file"))));
            } else {
                send(ex, 404, new byte[0], "text/plain");
            }
        } catch (JSONException | IOException e) {
            send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
        }
    }

    private JSONArray catalog() throws IOException, JSONException {
        JSONArray models = new JSONArray();
        File[] files = new File(folder, "models").listFiles();
        if (files == null) {
            return models;
        }
        Arrays.sort(files);
        for (File f : files) {
            if (f.getName().endsWith(".json")) {
                String id = f.getName().substring(0, f.getName().length() - 5);
                models.put(new JSONObject(read(f))
                        .put("url", getBase() + "files/models/" + id + ".zip")
                        .put("preview", getBase() + "files/models/" + id + ".jpg"));
            }
        }
        return models;
    }

    private void serveFile(HttpExchange ex, File file) throws IOException {
        if (!file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator) || !file.isFile()) {
            send(ex, 404, new byte[0], "text/plain");
            return;
        }
        long from = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            from = Long.parseLong(range.substring(6, range.length() - 1));
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            byte[] body = new byte[(int) Math.max(0, raf.length() - from)];
            raf.seek(from);
            raf.readFully(body);
            if (from > 0) {
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (raf.length() - 1) + "/" + raf.length());
            }
            send(ex, from > 0 ? 206 : 200, body, "application/octet-stream");
        }
    }

    private static String param(String query, String name) throws IOException {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
            }
        }
        return "";
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static void sendJson(HttpExchange ex, JSONObject json) throws IOException {
        send(ex, 200, json.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
