package kiosco;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the publisher's server, which can't be had here. It answers readdb.php from a data
 * folder: catalogue.json (the "version", "categories" and "magazines" of the catalogue),
 * categories/NAME and magazines/ID/NAME. The app reaches it through the JVM's proxy setting
 * (http.proxyHost=127.0.0.1, http.proxyPort=its port), so requests come in proxy form.
 */
public class KioscoServer {
    private final HttpServer mServer;
    private final File mFolder;

    /** Serves folder on 127.0.0.1 at port, or at a free port when it is 0. */
    public KioscoServer(File folder, int port) throws IOException {
        mFolder = folder;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** Points the JVM's HTTP proxy setting at this server. */
    public KioscoServer useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
        return this;
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = answer(exchange.getRequestURI().getPath(), query(exchange.getRequestURI().getRawQuery()));
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-MD5", md5(body));
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /** The answer to a request, or null for 404. */
    private byte[] answer(String path, Map<String, String> query) throws Exception {
        if (path == null || !path.endsWith("/readdb.php")) {
            return null;
        }
        String opt = String.valueOf(query.get("opt"));
        switch (opt) {
        case "database_version":
            return new JSONObject().put("opt", opt).put("version", catalogue().getInt("version")).toString().getBytes(StandardCharsets.UTF_8);
        case "database_data":
            return catalogue().put("opt", opt).toString().getBytes(StandardCharsets.UTF_8);
        case "category_image":
            return read(file("categories", query.get("image")));
        case "magazine_image":
            return read(file("magazines", query.get("id"), query.get("image")));
        case "download_magazine":
            JSONObject magazine = magazine(query.get("id"));
            if (magazine == null) {
                return null;
            }
            // No purchase is ever paid here: a magazine with a store product gives its preview.
            String name = magazine.optString("googleplay").isEmpty() ? magazine.optString("file") : magazine.optString("preview");
            byte[] data = read(file("magazines", query.get("id"), name));
            if (data == null) {
                return null;
            }
            int offset = Math.min(Integer.parseInt(query.get("offset")), data.length);
            int end = (int)Math.min((long)offset + Integer.parseInt(query.get("length")), data.length);
            return Arrays.copyOfRange(data, offset, end);
        default:
            return null;
        }
    }

    private JSONObject catalogue() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(mFolder, "catalogue.json").toPath()), StandardCharsets.UTF_8));
    }

    private JSONObject magazine(String id) throws Exception {
        JSONArray magazines = catalogue().getJSONArray("magazines");
        for (int i = 0; i < magazines.length(); i++) {
            if (magazines.getJSONObject(i).getString("uniqueid").equals(id)) {
                return magazines.getJSONObject(i);
            }
        }
        return null;
    }

    /** The file at these path parts in the folder, or null when a part is missing or leaves it. */
    private File file(String... parts) {
        File file = mFolder;
        for (String part : parts) {
            if (part == null || part.isEmpty() || part.contains("..") || part.contains("/") || part.contains("\\")) {
                return null;
            }
            file = new File(file, part);
        }
        return file;
    }

    private static byte[] read(File file) throws IOException {
        return file != null && file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    /** Query parameters; a name given twice keeps its last value. */
    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    public static String md5(byte[] data) throws NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
