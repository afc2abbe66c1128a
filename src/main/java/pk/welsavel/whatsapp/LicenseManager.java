/*
 * Caches license state in private SharedPreferences and turns it into a display Status. Firestore
 * reads (one-shot in sync, continuous in listen) and the cloud register/status replies feed store
 * and storeCloudStatus, which write the keys that status() later reads. status() also keeps a
 * last_seen watermark to notice a clock moved backwards. ActivityBridge holds the last Activity a
 * LicenseManager was built with, so cloud calls and notifications do nothing until such a
 * construction has happened, or while that activity is finishing.
 */
package pk.welsavel.whatsapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Caches license state in the "welsavel_license" preferences. Both the Firestore document and the
 * cloud status reply write cloud_expiry and cloud_plan. A separately stored manual entry can
 * override them, but only for its own uid.
 */
final class LicenseManager {
  /**
   * Fired after cached state may have changed, so callers can read status() again.
   */
  interface Changed { void onChange(); }
  static final class ActivityBridge {
    /**
     * Static and shared by every LicenseManager; each one built from an Activity replaces it.
     */
    private static Activity current;
    static void attach(Activity activity) { current = activity; }
    /**
     * Posts the same identity body to register and then, inside register's callback, to status, so
     * status always follows register whatever register returned. Only an error-free status reply
     * is stored, but changed fires either way; exceptions thrown while building or posting are
     * swallowed.
     */
    static void syncCloud(LicenseManager owner, Changed changed) {
      final Activity activity = current;
      if (activity == null || activity.isFinishing()) return;
      try {
        final JSONObject body = CloudApi.identity();
        CloudApi.post(activity, "/api/client/register", body, (registered, registerError) ->
          CloudApi.post(activity, "/api/client/status", body, (status, error) -> {
            // The uid is read when the reply arrives, so a sign-out during the request passes null
            // and storeCloudStatus stores nothing.
            if (error == null) owner.storeCloudStatus(FirebaseAuth.getInstance().getUid(), status);
            if (changed != null) changed.onChange();
          }));
      } catch (Exception ignored) { }
    }

    /**
     * Shows the same title and message twice, as a system notification and as an in-app dialog,
     * both on the UI thread.
     */
    static void showNotification(int notificationId, String title, String message) {
      final Activity activity = current;
      if (activity == null || activity.isFinishing()) return;
      activity.runOnUiThread(() -> {
        try {
          NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
          String channel = "welsavel_cloud";
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) manager.createNotificationChannel(new NotificationChannel(channel, "WelsaVel updates", NotificationManager.IMPORTANCE_HIGH));
          Intent open = new Intent(activity, HybridActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
          // Using the cloud id as request code gives each note its own PendingIntent, and
          // FLAG_UPDATE_CURRENT refreshes one that already exists.
          PendingIntent pi = PendingIntent.getActivity(activity, notificationId, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
          Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(activity, channel) : new Notification.Builder(activity);
          builder.setSmallIcon(activity.getApplicationInfo().icon).setContentTitle(title).setContentText(message).setStyle(new Notification.BigTextStyle().bigText(message)).setAutoCancel(true).setContentIntent(pi);
          // The posted id is offset from the cloud id, e.g. cloud id 5 posts notification 70005.
          manager.notify(70000 + notificationId, builder.build());
        } catch (Exception ignored) { }
        // Sits outside the try, so the dialog still appears when building or posting the
        // notification threw.
        if (!activity.isFinishing()) new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton("OK", null).show();
      });
    }
  }

  /**
   * Result of status(); on the free path expiry is 0 and plan is "FREE WITH ADS".
   */
  static final class Status {
    final boolean valid;
    final boolean trial;
    final String message;
    final String plan;
    final long expiry;
    Status(boolean valid, boolean trial, String message, String plan, long expiry) {
      this.valid = valid;
      this.trial = trial;
      this.message = message;
      this.plan = plan;
      this.expiry = expiry;
    }
  }

  private final SharedPreferences prefs;
  LicenseManager(Context c) {
    prefs = c.getSharedPreferences("welsavel_license", Context.MODE_PRIVATE);
    if (c instanceof Activity) ActivityBridge.attach((Activity) c);
  }

  Status status() {
    long now = System.currentTimeMillis();
    long lastSeen = prefs.getLong("last_seen", 0L);
    // Tampering means now is more than 300000 ms (five minutes) behind last_seen: last_seen
    // 1,000,000 and now 600,000 give 900,000 < 1,000,000, so it counts as tampered.
    boolean clockTampered = lastSeen > 0L && now + 300000L < lastSeen;
    // The watermark only moves forward and is left alone while tampered, so the gap persists until
    // the clock catches up.
    if (!clockTampered) prefs.edit().putLong("last_seen", Math.max(now, lastSeen)).apply();
    String uid = FirebaseAuth.getInstance().getUid();
    // Falls back to the legacy "expiry" key when no cloud_expiry has been written yet.
    long cloudExpiry = prefs.getLong("cloud_expiry", prefs.getLong("expiry", 0L));
    long manualExpiry = prefs.getLong("manual_expiry", 0L);
    // The empty default means a null uid or a missing manual entry never matches.
    boolean manualForCurrentUser = uid != null && uid.equals(prefs.getString("manual_uid", ""));
    // The manual entry wins only when strictly later: manual 200 against cloud 150 uses 200 and
    // manual_plan, while a tie keeps the cloud value.
    long expiry = (manualForCurrentUser && manualExpiry > cloudExpiry) ? manualExpiry : cloudExpiry;
    String plan = (manualForCurrentUser && manualExpiry > cloudExpiry) ? prefs.getString("manual_plan", "Premium") : prefs.getString("cloud_plan", prefs.getString("plan", "Premium"));
    String trialNotice = "";
    // A paid plan needs a signed-in uid matching the cloud uid or the manual uid, plus a positive
    // expiry; anything else falls through to the free result.
    if (uid != null && (uid.equals(prefs.getString("uid", "")) || manualForCurrentUser) && expiry > 0L) {
      if (clockTampered) trialNotice = "Phone date/time moved backwards. Set automatic date and time to keep your plan.";
      else if (now <= expiry) return new Status(true, false, plan + " active until " + date(expiry), plan, expiry);
      else trialNotice = "Your plan expired on " + date(expiry) + ". Renew to remove ads.";
    }
    // Free tier: unlimited functionality, ad-supported.
    return new Status(true, true, trialNotice.isEmpty() ? "Free plan - unlimited, with ads" : trialNotice, "FREE WITH ADS", 0L);
  }

  /**
   * Does nothing while signed out. Runs the cloud sync and the Firestore read side by side, so c
   * may fire twice, once per source, in either order.
   */
  void sync(Changed c) {
    String uid = FirebaseAuth.getInstance().getUid();
    if (uid == null) return;
    ActivityBridge.syncCloud(this, c);
    FirebaseFirestore.getInstance().collection("licenses").document(uid).get()
      .addOnSuccessListener(d -> { store(uid, d); if (c != null) c.onChange(); });
  }

  /**
   * Returns null while signed out, and snapshots without a document are ignored; the caller owns
   * the registration and must remove it.
   */
  ListenerRegistration listen(Changed c) {
    String uid = FirebaseAuth.getInstance().getUid();
    if (uid == null) return null;
    return FirebaseFirestore.getInstance().collection("licenses").document(uid)
      .addSnapshotListener((d, e) -> { if (d == null) return; store(uid, d); if (c != null) c.onChange(); });
  }

  /**
   * Keeps the manual_* keys and last_seen, so a manual entry still applies after this to the uid
   * it names.
   */
  void clear() { prefs.edit().remove("cloud_expiry").remove("cloud_plan").remove("expiry").remove("plan").remove("uid").apply(); }
  void storeManual(String uid, String plan, long expiry) { prefs.edit().putString("manual_uid", uid).putString("manual_plan", plan).putLong("manual_expiry", expiry).apply(); }

  void storeCloudStatus(String uid, JSONObject s) {
    // Runs before the status check, so replies that are not "licensed" can still show a
    // notification.
    deliverNotifications(s);
    if (uid == null || s == null || !"licensed".equals(s.optString("status"))) return;
    // license_expires_at is preferred, with expires_at as the fallback.
    long expiry = parseIso(s.optString("license_expires_at", s.optString("expires_at", "")));
    // A missing or unparseable date becomes now plus 3650 days.
    if (expiry <= 0L) expiry = System.currentTimeMillis() + (3650L * 24L * 60L * 60L * 1000L);
    String plan = s.optString("plan_code", s.optString("edition", "Premium"));
    prefs.edit().putString("uid", uid).putLong("cloud_expiry", expiry).putString("cloud_plan", plan).apply();
  }

  private void deliverNotifications(JSONObject s) {
    if (s == null) return;
    JSONArray notes = s.optJSONArray("notifications");
    if (notes == null || notes.length() == 0) return;
    // Only the first entry is read, and it is shown only when its id is above the last one
    // recorded.
    JSONObject note = notes.optJSONObject(0);
    if (note == null) return;
    int id = note.optInt("id", 0);
    int lastId = prefs.getInt("last_cloud_notification", 0);
    if (id <= lastId) return;
    // Recorded before showing, so a note counts as delivered even when no activity is attached to
    // display it.
    prefs.edit().putInt("last_cloud_notification", id).apply();
    ActivityBridge.showNotification(id, note.optString("title", "WelsaVel"), note.optString("message", ""));
  }

  /**
   * Always rewrites uid. The document's expiry is taken only when it is not earlier than the
   * cached cloud_expiry, so an older Firestore value cannot undo a later one from the status
   * reply.
   */
  private void store(String uid, DocumentSnapshot d) {
    SharedPreferences.Editor e = prefs.edit().putString("uid", uid);
    if (d != null && d.exists() && d.getLong("expiry") != null) {
      long currentExpiry = prefs.getLong("cloud_expiry", 0L);
      long firebaseExpiry = d.getLong("expiry");
      if (firebaseExpiry >= currentExpiry) {
        e.putLong("cloud_expiry", firebaseExpiry).putString("cloud_plan", d.getString("plan") == null ? "Premium" : d.getString("plan"));
      }
    }
    e.apply();
  }
  private static String date(long t) { return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(t)); }
  /**
   * Tries the millisecond form first, then whole seconds, both read as UTC; returns 0 when neither
   * parses.
   */
  private static long parseIso(String value) {
    if (value == null || value.isEmpty()) return 0L;
    String[] formats = new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'"};
    for (String format : formats) {
      try {
        SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
        parser.setTimeZone(TimeZone.getTimeZone("UTC"));
        return parser.parse(value).getTime();
      } catch (Exception ignored) { }
    }
    return 0L;
  }
}
