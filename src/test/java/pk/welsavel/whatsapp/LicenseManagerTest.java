/*
 * Checks how the licence state is worked out and kept per account, using a local cloud stub for
 * the server and Firebase for sign-in and the licence document. Each test signs an account in
 * through the start screen, writes a licence in some form, and reads back
 * `LicenseManager.status()`. The forms are a cached cloud reply, a `licenses` Firestore document
 * picked up by `sync`, and a manual key. The `@Before` and `@After` pair gives every test its own
 * stub, seeded with one cloud notice. Tests also cover clock rollback, expiry, keys meant for
 * another account, and what the next account on the phone inherits after sign-out.
 */
package pk.welsavel.whatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import cloud.CloudStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LicenseManagerTest {
    /**
     * Milliseconds in a day, 24 × 60 × 60 × 1000 = 86,400,000. The `24L` keeps the product and
     * multiples such as `90 * DAY` in long arithmetic.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private CloudStub cloud;

    @Before public void start() throws Exception {
        // Replaces the stub's notices with exactly one, so the sync test has a notice to see
        // appear once.
        cloud = Robo.cloud(d -> d.put("notifications", new JSONArray().put(new JSONObject()
                .put("id", 7).put("title", "Eid offer").put("message", "Plans are cheaper this week."))));
    }

    /**
     * Stops the stub so the next test's `Robo.cloud` starts a fresh one.
     */
    @After public void stop() { cloud.stop(); }

    /**
     * Builds a cloud status reply for a licensed account whose expiry is the given epoch
     * milliseconds, formatted as ISO-8601 in UTC. `Locale.US` keeps the digits ASCII. The UTC zone
     * makes the literal `Z` true.
     */
    private static JSONObject licensed(long expiry) throws Exception {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new JSONObject().put("status", "licensed").put("plan_code", "PREMIUM_3M").put("license_expires_at", iso.format(new Date(expiry)));
    }

    /**
     * A new account reads as the free plan. A stored cloud reply with an expiry 30 days ahead
     * gives a non-trial `PREMIUM_3M`.
     */
    @Test public void statusIsFreeWithAdsUnlessThisAccountHasACurrentPlan() throws Exception {
        HybridActivity home = Robo.signIn(Robo.newPhone(), "Amna").get();
        String uid = FirebaseAuth.getInstance().getUid();
        LicenseManager license = new LicenseManager(home);
        assertEquals("Free plan - unlimited, with ads", license.status().message);

        license.storeCloudStatus(uid, licensed(System.currentTimeMillis() + 30 * DAY));
        assertFalse(license.status().trial);
        assertEquals("PREMIUM_3M", license.status().plan);

        // Sets `last_seen` one day ahead of the clock, so the current time looks earlier than the
        // last one seen. The status must then fall back to trial with the rollback message.
        home.getSharedPreferences("welsavel_license", Context.MODE_PRIVATE).edit().putLong("last_seen", System.currentTimeMillis() + DAY).commit();
        assertTrue(license.status().trial);
        assertTrue(license.status().message.startsWith("Phone date/time moved backwards"));
        // Clears the whole `welsavel_license` preferences file so the future `last_seen` does not
        // bleed into the expiry case.
        home.getSharedPreferences("welsavel_license", Context.MODE_PRIVATE).edit().clear().commit();

        // An expiry one day in the past is refused with an "expired on" message.
        license.storeCloudStatus(uid, licensed(System.currentTimeMillis() - DAY));
        assertTrue(license.status().trial);
        assertTrue(license.status().message.startsWith("Your plan expired on"));

        // A manual licence saved for another uid leaves this account on trial. Only the one saved
        // under this uid lifts it.
        license.storeManual("another-account", "Premium", System.currentTimeMillis() + 30 * DAY);
        assertTrue(license.status().trial);
        license.storeManual(uid, "Premium", System.currentTimeMillis() + 30 * DAY);
        assertFalse(license.status().trial);
    }

    /**
     * Signing in alone posts the seeded notice, both as notification 70007 and as a dialog, which
     * is dismissed here.
     */
    @Test public void syncReadsTheLicenceDocumentAndShowsACloudNoticeOnce() throws Exception {
        HybridActivity home = Robo.signIn(Robo.newPhone(), "Amna").get();
        NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        Robo.waitFor(() -> shadowOf(nm).getNotification(70007) != null);
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        notice.dismiss();

        // Writes the licence document under `licenses/<uid>` with `expiry` in epoch milliseconds
        // and `plan`, the fields `sync` is expected to read.
        Map<String, Object> licence = new HashMap<>();
        licence.put("expiry", System.currentTimeMillis() + 90 * DAY);
        licence.put("plan", "PREMIUM_6M");
        FirebaseFirestore.getInstance().collection("licenses").document(FirebaseAuth.getInstance().getUid()).set(licence);
        LicenseManager license = new LicenseManager(home);
        // A one-element array, because the lambda can only capture effectively final locals but
        // must still record that the callback ran.
        boolean[] changed = {false};
        license.sync(() -> changed[0] = true);
        // `sync` completes off the main thread, so the test polls until the status leaves trial.
        Robo.waitFor(() -> !license.status().trial);
        assertEquals("PREMIUM_6M", license.status().plan);
        Robo.waitFor(() -> ShadowDialog.getShownDialogs().size() >= 1 && changed[0]);
        // The sleep and idle give any second display of the notice time to run. The final
        // assertion then proves the dismissed notice did not come back.
        Thread.sleep(300);
        Robo.idle();
        assertFalse("the notice is not shown again", ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * A licence synced for the first account must not carry over to an account created next on the
     * same phone.
     */
    @Test public void signOutLeavesNoPlanToTheNextAccountOnThePhone() {
        HybridActivity home = Robo.signIn(Robo.newPhone(), "Amna").get();
        Map<String, Object> licence = new HashMap<>();
        licence.put("expiry", System.currentTimeMillis() + 90 * DAY);
        licence.put("plan", "PREMIUM_3M");
        FirebaseFirestore.getInstance().collection("licenses").document(FirebaseAuth.getInstance().getUid()).set(licence);
        LicenseManager license = new LicenseManager(home);
        // Passes no callback; `sync` is run only for its effect on the status.
        license.sync(null);
        Robo.waitFor(() -> !license.status().trial);

        // Menu item 4 leads back to the account form. The new account is created there, and menu
        // item 1 then opens the plans screen, which must show the free plan.
        Robo.menu(home, 4);
        Robo.type(home, "Mobile number, e.g. 03001234567", Robo.newPhone());
        Robo.type(home, "Password", "secret123");
        Robo.type(home, "Your name (only to create an account)", "Bilal");
        Robo.click(home, "Create account");
        Robo.waitFor(() -> Robo.shows(home, "Chats"));
        Robo.idle();
        Robo.menu(home, 1);
        PlansActivity plans = Robo.next(home);
        assertTrue(Robo.shows(plans, "Current plan: Free (with ads)\nFree plan - unlimited, with ads"));
    }

    @Test public void manualKeysAreRefusedUnlessSignedInWellFormedAndAuthentic() {
        // Signs out first so the key is checked with no account.
        FirebaseAuth.getInstance().signOut();
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        assertEquals("Log in before activating a key.", ManualLicense.activate(app, "a.b").message);
        // `ManualLicense.activate` is called with the application context; only the signed-in
        // state matters here.
        Robo.signIn(Robo.newPhone(), "Amna");
        assertEquals("Invalid key format.", ManualLicense.activate(app, "no-dot-here").message);
        // A 256-byte signature from a seeded random, so the key has the right shape but cannot
        // verify.
        byte[] fake = new byte[256];
        new java.util.Random(1).nextBytes(fake);
        // URL-safe, unwrapped Base64 never contains a dot. The dot joining payload and signature
        // is therefore the only separator, and the format check passes.
        String payload = android.util.Base64.encodeToString("a@b.c|CODE|Premium|x|99999999999999".getBytes(), android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP);
        String signature = android.util.Base64.encodeToString(fake, android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP);
        ManualLicense.Result r = ManualLicense.activate(app, payload + "." + signature);
        assertFalse(r.ok);
        assertEquals("This key is not authentic.", r.message);
        // A refused key leaves the account on trial.
        assertTrue(new LicenseManager(app).status().trial);
    }
}
