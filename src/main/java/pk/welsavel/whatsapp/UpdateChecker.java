package pk.welsavel.whatsapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Compares the installed build with the latest and minimum builds named in AppConfig. */
final class UpdateChecker {
    private UpdateChecker() {}

    static String versionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "?";
        }
    }

    @SuppressWarnings("deprecation")
    private static long versionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Refreshes the config, then offers a newer build. Below the minimum build the dialog cannot be
     * dismissed. quiet (the start screen) says nothing when the app is up to date.
     */
    static void check(Activity activity, boolean quiet) {
        AppConfig config = new AppConfig(activity);
        // A failed refresh still compares against the config stored last time.
        config.refresh(ok -> {
            if (activity.isFinishing()) return;
            long installed = versionCode(activity);
            if (config.latestVersionCode() <= installed) {
                if (!quiet) Ui.toast(activity, "You have the latest version.");
                return;
            }
            boolean forced = installed < config.minVersionCode();
            String notes = config.updateNotes().isEmpty() ? "" : "\n\n" + config.updateNotes();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(forced ? "Update required" : "Update available")
                    .setMessage("WelsaVel " + config.latestVersionName() + " is available." + notes)
                    .setCancelable(!forced)
                    .setPositiveButton("Update", null);
            if (!forced) builder.setNegativeButton("Later", null);
            AlertDialog dialog = builder.show();
            // Set after show so that, below the minimum, the dialog stays up after the tap.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                if (!forced) dialog.dismiss();
                open(activity, config.updateUrl());
            });
        });
    }

    private static void open(Activity activity, String url) {
        if (url.isEmpty()) { Ui.toast(activity, "The update link is not available yet. Please try again later."); return; }
        try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (Exception e) { Ui.toast(activity, "Could not open the update link."); }
    }
}
