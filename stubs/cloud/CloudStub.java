// Stand-in for the app's cloud API ("Example Cloud"), which cannot be reached here: a small HTTP
// server on this machine's loopback. Config, backups and media do the real work (kept in memory,
// per account token); the licence server (/api/client/*) never grants a plan, and payment
// requests stay "pending". The operator's config and notices come from a JSON data file
// (stubs/cloud/cloud-data.json). CloudApi is pointed at it by the system property
// welsavel.cloud.base, e.g. -Dwelsavel.cloud.base=http://127.0.0.1:8787
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Answers each request through handle, which dispatches on method and path. A GET under /media/
 * returns the in-memory bytes with the type recorded at upload. Next, a first switch serves the
 * routes that need no login. Only after that does a missing or non-Bearer Authorization header
 * give 401. Backups are stored under the bearer token string itself, so each token reads back only
 * its own backup. Config and notices are re-read from dataFile on every such request, so edits to
 * the file take effect without a restart. An exception while handling becomes a 500 JSON error.
 */
public class CloudStub {
    private final HttpServer server;
    private final String dataFile;
    private final Map<String, String> backups = new ConcurrentHashMap<>();
    private final Map<String, byte[]> media = new ConcurrentHashMap<>();
    private final Map<String, String> mediaTypes = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> payments = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> devices = new ConcurrentHashMap<>();

    /** Serves on loopback at the given port (0 for a free one), with the config from dataFile. */
    public CloudStub(int port, String dataFile) throws IOException {
        this.dataFile = dataFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to give CloudApi, e.g. http://127.0.0.1:8787 */
    public String base() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    private JSONObject data() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            String method = x.getRequestMethod(), path = x.getRequestURI().getPath();
            String query = x.getRequestURI().getRawQuery();
            byte[] body = readAll(x.getRequestBody());
            String auth = x.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
            if (path.startsWith("/media/") && method.equals("GET")) {
                String key = x.getRequestURI().getRawPath();
                byte[] bytes = media.get(key);
                if (bytes == null) { json(x, 404, error("No such file.")); return; }
                x.getResponseHeaders().set("Content-Type", mediaTypes.get(key));
                send(x, 200, bytes);
                return;
            }
            switch (method + " " + path) {
                case "GET /api/welsavel/config":
                    json(x, 200, data().getJSONObject("config"));
                    return;
                case "POST /api/client/register": {
                    JSONObject device = new JSONObject(new String(body, StandardCharsets.UTF_8));
                    devices.put(device.optString("device_id"), device);
                    json(x, 200, new JSONObject().put("registered", true));
                    return;
                }
                case "POST /api/client/status":
                    // The licence server: nobody is licensed here. Operator notices ride along.
                    json(x, 200, new JSONObject().put("status", "unlicensed")
                            .put("notifications", data().optJSONArray("notifications")));
                    return;
                case "POST /api/client/activate":
                    json(x, 403, error("This licence key is not valid for this account."));
                    return;
                case "POST /api/welsavel/payment-requests": {
                    JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
                    String clientToken = UUID.randomUUID().toString();
                    payments.put(clientToken, request);
                    json(x, 200, new JSONObject().put("client_token", clientToken).put("status", "pending"));
                    return;
                }
                case "GET /api/welsavel/payment-status": {
                    String key = query != null && query.startsWith("token=") ? URLDecoder.decode(query.substring(6), "UTF-8") : "";
                    // Billing stand-in: a known request is never approved here.
                    if (!payments.containsKey(key)) json(x, 404, error("Unknown payment request."));
                    else json(x, 200, new JSONObject().put("status", "pending"));
                    return;
                }
                default:
            }
            if (token.isEmpty()) { json(x, 401, error("Login required.")); return; }
            switch (method + " " + path) {
                case "POST /api/welsavel/backup":
                    backups.put(token, new String(body, StandardCharsets.UTF_8));
                    json(x, 200, new JSONObject().put("saved", true));
                    return;
                case "GET /api/welsavel/backup-status":
                    json(x, 200, new JSONObject().put("exists", backups.containsKey(token)));
                    return;
                case "GET /api/welsavel/backup":
                    if (backups.containsKey(token)) json(x, 200, new JSONObject(backups.get(token)));
                    else json(x, 404, error("No backup found for this account."));
                    return;
                case "POST /api/welsavel/media": {
                    String name = URLDecoder.decode(String.valueOf(x.getRequestHeaders().getFirst("X-File-Name")), "UTF-8");
                    String type = x.getRequestHeaders().getFirst("X-Content-Type");
                    String key = "/media/" + UUID.randomUUID() + "/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20");
                    media.put(key, body);
                    mediaTypes.put(key, type == null ? "application/octet-stream" : type);
                    json(x, 200, new JSONObject().put("url", "http://" + x.getRequestHeaders().getFirst("Host") + key));
                    return;
                }
                default:
                    json(x, 404, error("Not found."));
            }
        } catch (Exception e) {
            json(x, 500, error("Cloud stub error: " + e.getMessage()));
        }
    }

    private static JSONObject error(String message) {
        try { return new JSONObject().put("error", message); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void json(HttpExchange x, int code, JSONObject body) throws IOException {
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(x, code, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange x, int code, byte[] bytes) throws IOException {
        x.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = x.getResponseBody()) { os.write(bytes); }
    }
}
