package kiosco;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the publisher's server, which can't be had here. It answers readdb.php from a data
 * folder: catalogue.json (the "version", "categories" and "magazines" of the catalogue),
 * categories/NAME and magazines/ID/NAME, over HTTPS as www.kiosco.example, with a key that the
 * JDK's keytool makes once per run. The app reaches it through the JVM's proxy setting
 * (https.proxyHost=127.0.0.1, https.proxyPort=its port): the port takes the proxy's CONNECT and
 * passes the TLS connection on to the HTTPS server.
 */
public class KioscoServer {
    private static SSLContext sServerContext, sClientContext;
    private final HttpsServer mServer;
    private final ServerSocket mProxy;
    private final File mFolder;

    /** Serves folder on 127.0.0.1 at port, or at a free port when it is 0. */
    public KioscoServer(File folder, int port) throws Exception {
        mFolder = folder;
        makeKey();
        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(sServerContext));
        mServer.createContext("/", this::handle);
        mServer.start();
        mProxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) {
                    Socket client = mProxy.accept();
                    new Thread(() -> tunnel(client)).start();
                }
            } catch (IOException e) {
                // stopped
            }
        }).start();
    }

    public int getPort() {
        return mProxy.getLocalPort();
    }

    /** Points the JVM's HTTPS proxy setting at this server, and trusts its key alone. */
    public KioscoServer useAsProxy() {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(getPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(sClientContext.getSocketFactory());
        return this;
    }

    public void stop() {
        try {
            mProxy.close();
        } catch (IOException e) {
        }
        mServer.stop(0);
    }

    private static synchronized void makeKey() throws Exception {
        if (sServerContext != null) {
            return;
        }
        File store = File.createTempFile("kiosco", ".p12");
        store.delete();
        store.deleteOnExit();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                "-alias", "kiosco", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=www.kiosco.example",
                "-ext", "SAN=dns:www.kiosco.example", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "kiosco", "-keypass", "kiosco").inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        char[] password = "kiosco".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        SSLContext server = SSLContext.getInstance("TLS");
        server.init(keyManagers.getKeyManagers(), null, null);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, trustManagers.getTrustManagers(), null);
        sClientContext = client;
        sServerContext = server;
    }

    /** Takes a proxy request: a CONNECT is answered and joined to the HTTPS server, anything else refused. */
    private void tunnel(Socket client) {
        try (Socket socket = client; Socket server = new Socket(InetAddress.getLoopbackAddress(), mServer.getAddress().getPort())) {
            InputStream in = socket.getInputStream();
            StringBuilder head = new StringBuilder();
            while (head.indexOf("\r\n\r\n") < 0) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.append((char)b);
            }
            boolean connect = head.toString().startsWith("CONNECT ");
            socket.getOutputStream().write((connect ? "HTTP/1.1 200 Connection established\r\n\r\n"
                    : "HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            if (!connect) {
                return;
            }
            new Thread(() -> {
                try {
                    in.transferTo(server.getOutputStream());
                    server.shutdownOutput();
                } catch (IOException e) {
                }
            }).start();
            server.getInputStream().transferTo(socket.getOutputStream());
        } catch (IOException e) {
        }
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
    protected byte[] answer(String path, Map<String, String> query) throws Exception {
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
