/*
 * Backs up the signed-in user's local lists and backup schedule to the server and offers to
 * restore them on a later start. The schedule and last-backup time live in shared preferences.
 * autoIfDue decides from them whether a backup runs. backup adds the profile email from Firestore
 * and hands the payload to upload. The restore check runs once per account. Each operation returns
 * early when no user was signed in at construction.
 */
package pk.welsavel.whatsapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import org.json.JSONObject;

final class CloudBackup {
    /**
     * The values are interval lengths in days, so a schedule value feeds straight into the
     * due-time arithmetic.
     */
    static final int OFF = 0, DAILY = 1, WEEKLY = 7, MONTHLY = 30;
    private static final String PREF = "welsavel_backup";
    private final SharedPreferences prefs;
    private final Activity activity;
    private final String uid;

    CloudBackup(Activity activity) {
        this.activity = activity;
        uid = FirebaseAuth.getInstance().getUid();
        prefs = activity.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /**
     * When no schedule_days is stored, the older "auto" flag decides: true or absent gives DAILY,
     * false gives OFF. setScheduleDays writes both keys so they stay consistent.
     */
    int scheduleDays() { return prefs.getInt("schedule_days", prefs.getBoolean("auto", true) ? DAILY : OFF); }
    void setScheduleDays(int days) { prefs.edit().putInt("schedule_days", days).putBoolean("auto", days != OFF).apply(); }
    long lastBackup() { return prefs.getLong("last", 0L); }

    void autoIfDue() {
        int days = scheduleDays();
        // For WEEKLY the threshold is 7 × 86,400,000 = 604,800,000 ms. With last still 0, the
        // first check after enabling backs up at once.
        if (days == OFF || System.currentTimeMillis() - lastBackup() <= days * 24L * 60L * 60L * 1000L) return;
        backup(false);
    }

    void backup(boolean tellUser) {
        if (uid == null) return;
        try {
            JSONObject data = new JSONObject()
                    .put("format", 1)
                    .put("uid", uid)
                    .put("createdAt", System.currentTimeMillis())
                    .put("broadcastLists", Store.exportBackup(activity))
                    .put("scheduleDays", scheduleDays());
            // A failed profile read still uploads, just without registeredEmail.
            FirebaseFirestore.getInstance().collection("users").document(uid).get()
                    .addOnSuccessListener(profile -> {
                        try { data.put("registeredEmail", profile.getString("email") == null ? "" : profile.getString("email")); } catch (Exception ignored) {}
                        upload(data, tellUser);
                    })
                    .addOnFailureListener(e -> upload(data, tellUser));
        } catch (Exception e) {
            if (tellUser) Ui.toast(activity, "Backup could not be prepared.");
        }
    }

    private void upload(JSONObject data, boolean tellUser) {
        CloudApi.authPost(activity, "/api/welsavel/backup", data, (result, error) -> {
            if (error == null) {
                // The time is recorded only on success, so a failed automatic backup is retried on
                // the next autoIfDue.
                prefs.edit().putLong("last", System.currentTimeMillis()).apply();
                if (tellUser) Ui.toast(activity, "Cloud backup completed.");
            } else if (tellUser) Ui.toast(activity, "Backup failed: " + error);
        });
    }

    void offerRestoreIfAvailable(Runnable after) {
        // The check is made once per account on this install. The flag is set even when the status
        // request fails, so a failed check is not repeated.
        if (uid == null || prefs.getBoolean("restore_checked_" + uid, false)) { after.run(); return; }
        CloudApi.authGet(activity, "/api/welsavel/backup-status", (result, error) -> {
            prefs.edit().putBoolean("restore_checked_" + uid, true).apply();
            if (error != null || result == null || !result.optBoolean("exists")) { after.run(); return; }
            // The dialog cannot be dismissed without choosing, and both buttons lead to after
            // running: Restore runs it through restore.
            new AlertDialog.Builder(activity)
                    .setTitle("Cloud backup found")
                    .setMessage("A backup linked to this account is available. Restore local lists and settings? Chats and media will sync automatically.")
                    .setNegativeButton("Not now", (d, w) -> after.run())
                    .setPositiveButton("Restore", (d, w) -> restore(after))
                    .setCancelable(false)
                    .show();
        });
    }

    void restore(Runnable after) {
        if (uid == null) { after.run(); return; }
        CloudApi.authGet(activity, "/api/welsavel/backup", (data, error) -> {
            if (error == null && data != null) {
                try {
                    // A backup without broadcastLists restores the empty list "[]".
                    Store.importBackup(activity, data.optString("broadcastLists", "[]"));
                    Ui.toast(activity, "Backup restored. Chats and media are syncing.");
                } catch (Exception e) { Ui.toast(activity, "Backup file is invalid."); }
                after.run();
            } else {
                Ui.toast(activity, "Restore failed: " + error);
                after.run();
            }
        });
    }
}
