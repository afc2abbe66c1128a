/*
 * Sends JSON requests and file uploads to a backend over HttpURLConnection and hands the parsed
 * JSON reply back through a Result callback. Plain calls go through request. The auth variants and
 * upload go through authenticated, which first fetches the signed-in user's ID token and sends it
 * as a Bearer header. Both paths do the network work on a new thread and post the outcome to the
 * activity's UI thread, skipping it once the activity is finishing. The remaining helpers build an
 * identity payload and keep a payment token in private shared preferences.
 */
package pk.welsavel.whatsapp;

import android.app.Activity;
import android.content.Context;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class CloudApi {
    /**
     * On success error is null. On an HTTP status of 400 or more, both the parsed body and an
     * error message are passed. On a connection or parse failure, data is null.
     */
    interface Result { void done(JSONObject data, String error); }
    static final String BASE = "https://api.backend.example";
    /** The setting welsavel.cloud.base points the calls at another server, such as a local one. */
    static String base() { return System.getProperty("welsavel.cloud.base", BASE); }

    private CloudApi() {}

    static void post(Activity activity, String path, JSONObject data, Result cb) {
        request(activity, "POST", path, data, cb);
    }

    static void get(Activity activity, String path, Result cb) {
        request(activity, "GET", path, null, cb);
    }

    static void authPost(Activity activity, String path, JSONObject data, Result cb) {
        authenticated(activity, "POST", path, data, null, null, cb);
    }

    static void authGet(Activity activity, String path, Result cb) {
        authenticated(activity, "GET", path, null, null, null, cb);
    }

    /**
     * The file name and MIME type reach authenticated as a two-element array, read back as meta[0]
     * and meta[1].
     */
    static void upload(Activity activity, String path, File file, String fileName, String mime, Result cb) {
        authenticated(activity, "POST", path, null, file, new String[]{fileName, mime}, cb);
    }

    /**
     * With no signed-in user, the callback runs at once on the caller's thread. If the token fetch
     * fails, the failure listener calls back directly, without the UI-thread hop or the finishing
     * check used on the network path. getIdToken(false) reuses the cached token unless it has
     * expired.
     */
    private static void authenticated(Activity activity, String method, String path, JSONObject json, File file, String[] meta, Result cb) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) { cb.done(null, "Login required."); return; }
        user.getIdToken(false).addOnSuccessListener(token -> new Thread(() -> {
            JSONObject out = null;
            String error = null;
            HttpURLConnection con = null;
            try {
                con = (HttpURLConnection) new URL(base() + path).openConnection();
                // These timeouts are longer than in request, 15 s to connect and 60 s to read,
                // leaving room for a file body to be sent and processed.
                con.setConnectTimeout(15000);
                con.setReadTimeout(60000);
                con.setRequestMethod(method);
                con.setRequestProperty("Accept", "application/json");
                con.setRequestProperty("Authorization", "Bearer " + token.getToken());
                if (file != null) {
                    con.setDoOutput(true);
                    con.setRequestProperty("Content-Type", "application/octet-stream");
                    // The name is URL-encoded so it fits in a header. URLEncoder turns a space
                    // into "+", so "my photo.jpg" is sent as "my+photo.jpg".
                    con.setRequestProperty("X-File-Name", URLEncoder.encode(meta[0], "UTF-8"));
                    con.setRequestProperty("X-Content-Type", meta[1]);
                    // Fixed-length mode lets the file be streamed in 64 KB reads instead of being
                    // buffered whole before sending.
                    con.setFixedLengthStreamingMode(file.length());
                    try (FileInputStream in = new FileInputStream(file); OutputStream os = con.getOutputStream()) {
                        byte[] buffer = new byte[65536]; int count;
                        while ((count = in.read(buffer)) > 0) os.write(buffer, 0, count);
                    }
                } else if (json != null) {
                    byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
                    con.setDoOutput(true);
                    con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    con.setFixedLengthStreamingMode(bytes.length);
                    try (OutputStream os = con.getOutputStream()) { os.write(bytes); }
                }
                int code = con.getResponseCode();
                // Error statuses expose their body on the error stream. That stream can be null,
                // which leaves the body empty and yields an empty JSONObject.
                InputStream in = code >= 400 ? con.getErrorStream() : con.getInputStream();
                StringBuilder body = new StringBuilder();
                if (in != null) try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                    String line; while ((line = r.readLine()) != null) body.append(line);
                }
                // readLine drops line breaks, which JSON tolerates. A body that is not JSON throws
                // here and is reported as the generic connection error.
                out = body.length() == 0 ? new JSONObject() : new JSONObject(body.toString());
                // The server's "error" field is preferred. Without it, a 503 gives "Cloud request
                // failed (503)".
                if (code >= 400) error = out.optString("error", "Cloud request failed (" + code + ")");
            } catch (Exception e) {
                error = "Could not connect to Example Cloud. Check internet and try again.";
            } finally {
                if (con != null) con.disconnect();
            }
            // Copies into effectively final locals so the UI-thread lambda can capture them.
            JSONObject finalOut = out; String finalError = error;
            activity.runOnUiThread(() -> { if (!activity.isFinishing()) cb.done(finalOut, finalError); });
        }, "welsavel-cloud-auth").start())
                .addOnFailureListener(e -> cb.done(null, "Login session expired. Please log in again."));
    }

    /**
     * Uses the same response reading and error handling as authenticated, but sends no token and
     * only a JSON body. Its timeouts are shorter: 12 s to connect and 15 s to read.
     */
    private static void request(Activity activity, String method, String path, JSONObject data, Result cb) {
        new Thread(() -> {
            JSONObject out = null;
            String error = null;
            HttpURLConnection con = null;
            try {
                con = (HttpURLConnection) new URL(base() + path).openConnection();
                con.setConnectTimeout(12000);
                con.setReadTimeout(15000);
                con.setRequestMethod(method);
                con.setRequestProperty("Accept", "application/json");
                if (data != null) {
                    byte[] bytes = data.toString().getBytes(StandardCharsets.UTF_8);
                    con.setDoOutput(true);
                    con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    con.setFixedLengthStreamingMode(bytes.length);
                    try (OutputStream os = con.getOutputStream()) { os.write(bytes); }
                }
                int code = con.getResponseCode();
                InputStream in = code >= 400 ? con.getErrorStream() : con.getInputStream();
                StringBuilder body = new StringBuilder();
                if (in != null) try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                    String line; while ((line = r.readLine()) != null) body.append(line);
                }
                out = body.length() == 0 ? new JSONObject() : new JSONObject(body.toString());
                if (code >= 400) error = out.optString("error", "Cloud request failed (" + code + ")");
            } catch (Exception e) {
                error = "Could not connect to Example Cloud. Check internet and try again.";
            } finally {
                if (con != null) con.disconnect();
            }
            JSONObject finalOut = out; String finalError = error;
            // Unlike the authenticated path, a null callback is allowed here and is simply
            // skipped.
            activity.runOnUiThread(() -> { if (!activity.isFinishing() && cb != null) cb.done(finalOut, finalError); });
        }).start();
    }

    /**
     * Builds the body that identifies this install. The email falls back to "" when nobody is
     * signed in or the account has no email. JSONObject.put is what declares the checked
     * exception.
     */
    static JSONObject identity() throws Exception {
        String email = FirebaseAuth.getInstance().getCurrentUser() == null ? "" : FirebaseAuth.getInstance().getCurrentUser().getEmail();
        return new JSONObject().put("product_code", "WELSAVEL")
                .put("device_id", ManualLicense.accountCode())
                .put("email", email == null ? "" : email);
    }

    /**
     * apply writes the preference asynchronously, so the call returns before the value reaches
     * disk.
     */
    static void savePaymentToken(Context context, String token) {
        context.getSharedPreferences("welsavel_cloud", Context.MODE_PRIVATE).edit().putString("payment_token", token).apply();
    }

    /**
     * Returns "" when no token has been saved, or after clearPaymentToken.
     */
    static String paymentToken(Context context) {
        return context.getSharedPreferences("welsavel_cloud", Context.MODE_PRIVATE).getString("payment_token", "");
    }

    static void clearPaymentToken(Context context) {
        context.getSharedPreferences("welsavel_cloud", Context.MODE_PRIVATE).edit().remove("payment_token").apply();
    }

}
