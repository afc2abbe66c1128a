/*
 * Keeps the app's remote settings in private SharedPreferences: store URL, JazzCash details,
 * version and update info, plan prices and product IDs. `refresh` first asks the cloud API, which
 * needs an Activity. On any error it falls back to the Firestore document config/app, and it uses
 * that path directly when the context is not an Activity. Every getter reads only the stored
 * values, so before the first refresh they return empty strings, zeros or built-in defaults.
 * `plans` and `checkoutUrl` combine stored values with the month table to build what a purchase
 * screen needs.
 */
package pk.welsavel.whatsapp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Remotely managed configuration and remotely managed premium-plan prices. */
final class AppConfig {
    static final String DEFAULT_STORE_URL = "https://YOUR-STORE.com";
    /**
     * `MONTHS`, `NAMES` and `DEFAULT_PRICE` are parallel arrays with the same index. Each month
     * count is also the suffix of the preference keys, such as "price3" or "product12".
     */
    private static final int[] MONTHS = {1, 3, 6, 12};
    private static final String[] NAMES = {"1 Month", "3 Months", "6 Months", "1 Year"};
    private static final int[] DEFAULT_PRICE = {499, 1199, 2199, 3999};

    /**
     * `ok` is true only when fresh values were written. The cloud path never reports false,
     * because on failure it falls through to Firestore, which reports its own result.
     */
    interface Callback { void done(boolean ok); }

    static final class Plan {
        final int months;
        final String name;
        final int price;

        Plan(int months, String name, int price) {
            this.months = months;
            this.name = name;
            this.price = price;
        }

        String priceText() {
            // Locale.US gives comma grouping whatever the device locale is. For example, 3999
            // becomes "PKR 3,999".
            return "PKR " + String.format(Locale.US, "%,d", price);
        }
    }

    private final Context context;
    private final SharedPreferences prefs;

    AppConfig(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("welsavel_config", Context.MODE_PRIVATE);
    }

    void refresh(Callback cb) {
        if (context instanceof Activity) {
            CloudApi.get((Activity) context, "/api/welsavel/config", (cloud, err) -> {
                // An error or an empty reply hands over to Firestore, so the callback fires once,
                // from whichever source finishes.
                if (err != null || cloud == null) {
                    refreshFirebase(cb);
                    return;
                }
                storeCloud(cloud);
                if (cb != null) cb.done(true);
            });
            return;
        }
        refreshFirebase(cb);
    }

    private void refreshFirebase(Callback cb) {
        FirebaseFirestore.getInstance().collection("config").document("app").get()
                .addOnCompleteListener(task -> {
                    boolean ok = false;
                    // Only an existing document is stored. Every key is then overwritten, and a
                    // missing field is saved as "" or 0, so a price removed remotely reverts to
                    // its default in `plans`.
                    if (task.isSuccessful() && task.getResult() != null && task.getResult().exists()) {
                        SharedPreferences.Editor e = prefs.edit();
                        DocumentSnapshot d = task.getResult();
                        e.putString("storeUrl", d.getString("storeUrl") == null ? "" : d.getString("storeUrl"));
                        for (int m : MONTHS) {
                            e.putLong("product" + m, d.getLong("product" + m) == null ? 0 : d.getLong("product" + m));
                            e.putLong("price" + m, d.getLong("price" + m) == null ? 0 : d.getLong("price" + m));
                        }
                        e.putString("jazzcashTill", d.getString("jazzcashTill") == null ? "" : d.getString("jazzcashTill"));
                        e.putString("jazzcashName", d.getString("jazzcashName") == null ? "" : d.getString("jazzcashName"));
                        e.putLong("latestVersionCode", d.getLong("latestVersionCode") == null ? 0 : d.getLong("latestVersionCode"));
                        e.putLong("minVersionCode", d.getLong("minVersionCode") == null ? 0 : d.getLong("minVersionCode"));
                        e.putString("latestVersionName", d.getString("latestVersionName") == null ? "" : d.getString("latestVersionName"));
                        e.putString("updateUrl", d.getString("updateUrl") == null ? "" : d.getString("updateUrl"));
                        e.putString("updateNotes", d.getString("updateNotes") == null ? "" : d.getString("updateNotes"));
                        e.apply();
                        ok = true;
                    }
                    if (cb != null) cb.done(ok);
                });
    }

    /**
     * Maps the cloud's snake_case fields onto the same keys Firestore uses. Product IDs are never
     * written here, so earlier Firestore values stay. Version name, URL and notes change only when
     * `latest_version` is present. Prices change only for matching plan codes.
     */
    private void storeCloud(JSONObject d) {
        SharedPreferences.Editor e = prefs.edit();
        e.putString("storeUrl", d.optString("store_url", ""));
        e.putString("jazzcashTill", d.optString("jazzcash_till", ""));
        e.putString("jazzcashName", d.optString("jazzcash_name", ""));
        e.putLong("latestVersionCode", d.optLong("latest_version_code", 0));
        e.putLong("minVersionCode", d.optLong("minimum_version_code", 0));
        JSONObject v = d.optJSONObject("latest_version");
        if (v != null) {
            e.putString("latestVersionName", v.optString("version", ""));
            e.putString("updateUrl", v.optString("download_url", ""));
            e.putString("updateNotes", v.optString("notes", ""));
        }
        JSONArray plans = d.optJSONArray("plans");
        if (plans != null) {
            for (int i = 0; i < plans.length(); i++) {
                JSONObject p = plans.optJSONObject(i);
                if (p == null) continue;
                String code = p.optString("code", "");
                for (int m : MONTHS) {
                    // Plan codes must match exactly. For example, "PREMIUM_6M" writes "price6",
                    // and any other code is ignored.
                    if (code.equals("PREMIUM_" + m + "M")) {
                        e.putLong("price" + m, p.optLong("price_pkr", 0));
                    }
                }
            }
        }
        e.apply();
    }

    ArrayList<Plan> plans() {
        ArrayList<Plan> out = new ArrayList<>();
        for (int i = 0; i < MONTHS.length; i++) {
            long price = prefs.getLong("price" + MONTHS[i], 0);
            // A stored price of 0 or less means unset. For example, "price6" = 0 gives the 6-month
            // plan 2199.
            out.add(new Plan(MONTHS[i], NAMES[i], price > 0 ? (int) price : DEFAULT_PRICE[i]));
        }
        return out;
    }

    String storeUrl() {
        String s = prefs.getString("storeUrl", "");
        // An empty value falls back to the default. Otherwise the URL is trimmed and a single
        // trailing slash is removed, so paths can be appended with a leading "/".
        s = s.isEmpty() ? DEFAULT_STORE_URL : s.trim();
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    /**
     * Checkout URL for a plan: an add-to-cart link when a product ID is configured, otherwise a
     * plan-code link. Null while no store is configured or there is no user.
     */
    String checkoutUrl(int months, String uid) {
        long product = prefs.getLong("product" + months, 0);
        String base = storeUrl();
        // The URL is null while the store URL still contains the default's marker text, or when no
        // user ID is given.
        if (base.contains("YOUR-STORE") || uid == null) return null;
        String identity = "rs_uid=" + Uri.encode(uid) + "&rs_code="
                + Uri.encode(ManualLicense.accountCode());
        // With a product ID set, the link adds that product to the cart. Otherwise the plan goes
        // in a query parameter, and "&" or "?" is chosen by whether the base already has a query.
        // For example, months=3 and a base with no "?" gives base + "?plan=3m&rs_uid=…&rs_code=…".
        if (product > 0) return base + "/checkout/?add-to-cart=" + product + "&" + identity;
        return base + (base.contains("?") ? "&" : "?") + "plan=" + months + "m&" + identity;
    }

    /**
     * Both JazzCash values come back trimmed, and "" when never set.
     */
    String jazzcashTill() { return prefs.getString("jazzcashTill", "").trim(); }
    String jazzcashName() { return prefs.getString("jazzcashName", "").trim(); }
    long latestVersionCode() { return prefs.getLong("latestVersionCode", 0); }
    long minVersionCode() { return prefs.getLong("minVersionCode", 0); }
    String latestVersionName() { return prefs.getString("latestVersionName", ""); }
    String updateUrl() { return prefs.getString("updateUrl", ""); }
    String updateNotes() { return prefs.getString("updateNotes", ""); }
}
