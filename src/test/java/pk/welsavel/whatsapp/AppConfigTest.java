/*
 * Exercises AppConfig's refresh twice: first against the cloud stub, whose config JSON the lambda
 * edits, then, once the stub is stopped, against the Firestore document config/app. Each time it
 * checks that the till, the latest version code and the plan prices come from whichever source
 * answered. The second test drives checkoutUrl through three store settings. It returns null with
 * no store or no user, trims the store URL and adds plan and user parameters, and switches to an
 * add-to-cart link when a product id is set for that plan.
 */
package pk.welsavel.whatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.Map;

import cloud.CloudStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {
    /**
     * Turns the asynchronous callback into a wait: the one-slot array is a box the lambda can
     * write, null means no answer yet, and the assertion needs the refresh to report success, not
     * merely finish.
     */
    private static void refresh(AppConfig config) {
        Boolean[] done = {null};
        config.refresh(ok -> done[0] = ok);
        Robo.waitFor(() -> done[0] != null);
        assertTrue(done[0]);
    }

    /**
     * Builds the document from alternating key and value arguments, so ("a", 1L, "b", 2L) gives
     * {a=1, b=2}; set replaces the whole config/app document, so fields from an earlier call do
     * not carry over.
     */
    private static void firestoreConfig(Object... fields) {
        Map<String, Object> doc = new HashMap<>();
        for (int i = 0; i < fields.length; i += 2) doc.put((String) fields[i], fields[i + 1]);
        FirebaseFirestore.getInstance().collection("config").document("app").set(doc);
    }

    @Test public void theCloudConfigWinsAndFirestoreServesWhenTheCloudIsDown() throws Exception {
        CloudStub cloud = Robo.cloud(d -> d.getJSONObject("config").put("jazzcash_till", "555001").put("latest_version_code", 4)
                .getJSONArray("plans").getJSONObject(1).put("price_pkr", 1299));
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        AppConfig config = new AppConfig(a);
        refresh(config);
        assertEquals("555001", config.jazzcashTill());
        assertEquals(4, config.latestVersionCode());
        assertEquals("PKR 1,299", config.plans().get(1).priceText());

        cloud.stop();
        // With the cloud stopped, this document is the only source, and its field names are
        // camelCase where the cloud JSON uses snake_case; only the third plan's price is given.
        firestoreConfig("jazzcashTill", "777002", "price6", 1999L, "latestVersionCode", 6L);
        refresh(config);
        assertEquals("777002", config.jazzcashTill());
        assertEquals(6, config.latestVersionCode());
        assertEquals(1999, config.plans().get(2).price);
        // Missing prices are stored as 0 and read as the defaults.
        assertEquals(1199, config.plans().get(1).price);
        // storeUrl is absent from the document, so the default store URL is returned.
        assertEquals("https://YOUR-STORE.com", config.storeUrl());
    }

    @Test public void checkoutLinksFollowTheStoreAndProductSettings() {
        Context app = RuntimeEnvironment.getApplication();
        AppConfig config = new AppConfig(app);
        firestoreConfig("storeUrl", "");
        refresh(config);
        // An empty store URL leaves nothing to check out at, so the result is null.
        assertNull("no store yet", config.checkoutUrl(3, "uid1"));

        // The spaces and the trailing slash after ref=app are dropped, the plan joins the existing
        // query with &, 3 months becomes plan=3m, and the uid "u 1" is percent-encoded as u%201.
        firestoreConfig("storeUrl", " https://shop.pk/buy?ref=app/ ");
        refresh(config);
        assertNull("no user", config.checkoutUrl(3, null));
        String code = ManualLicense.accountCode();
        assertEquals("https://shop.pk/buy?ref=app&plan=3m&rs_uid=u%201&rs_code=" + code, config.checkoutUrl(3, "u 1"));

        firestoreConfig("storeUrl", "https://shop.pk", "product12", 88L);
        refresh(config);
        // product12 set to 88 turns the 12-month checkout into an add-to-cart link on the store's
        // /checkout/ path, while month 1, with no product, keeps the plan query and starts it with
        // ? because the URL has none.
        assertEquals("https://shop.pk/checkout/?add-to-cart=88&rs_uid=u1&rs_code=" + code, config.checkoutUrl(12, "u1"));
        assertEquals("https://shop.pk?plan=1m&rs_uid=u1&rs_code=" + code, config.checkoutUrl(1, "u1"));
    }
}
