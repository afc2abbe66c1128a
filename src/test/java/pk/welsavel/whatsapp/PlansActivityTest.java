/*
 * Tests the plans screen against cloud stubs edited per test. The first test checks that a price
 * set in the stub reaches the screen, along with the payment details and QR image. It then checks
 * the buy link, a submitted payment reference and its pending status, and a refused manual key.
 * The second test raises the latest version in config and expects an update dialog that opens the
 * download link. The pending request leaves the account on trial throughout.
 */
package pk.welsavel.whatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import cloud.CloudStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlansActivityTest {
    /**
     * Assigned inside each test, because each starts its stub with a different edit.
     */
    private CloudStub cloud;

    @After public void stop() { cloud.stop(); }

    /**
     * Opens menu item 1 and builds the plans screen from the intent the start screen launched. It
     * returns the controller rather than the activity.
     */
    private static ActivityController<PlansActivity> plans(HybridActivity home) {
        Robo.menu(home, 1);
        return Robolectric.buildActivity(PlansActivity.class, shadowOf(home).getNextStartedActivity()).setup();
    }

    @Test public void pricesJazzCashPaymentRequestAndServerKeyGoThroughTheCloud() throws Exception {
        // Sets the first plan's price in the stub's config, so "PKR 549" can only come from the
        // cloud.
        cloud = Robo.cloud(d -> d.getJSONObject("config").getJSONArray("plans").getJSONObject(0).put("price_pkr", 549));
        ActivityController<PlansActivity> c = plans(Robo.signIn(Robo.newPhone(), "Amna").get());
        PlansActivity p = c.get();
        Robo.waitFor(() -> Robo.shows(p, "PKR 549"));
        assertTrue(Robo.shows(p, "Save PKR 448."));
        assertTrue(Robo.shows(p, "Till ID: 982001\nAccount: WelsaVel Sample Labs"));
        assertTrue(Robo.shows(p, "Version 1.0"));
        // The QR image is the third child of the payment heading's parent view.
        ImageView qr = (ImageView) ((ViewGroup) Robo.find(p.getWindow().getDecorView(), "Pay with JazzCash").getParent()).getChildAt(2);
        assertEquals(R.drawable.jazzcash_qr, shadowOf(qr.getDrawable()).getCreatedFromResId());

        Robo.click(p, "Buy now");
        Intent buy = shadowOf(p).getNextStartedActivity();
        // The buy link carries the one-month plan code and the account id parameter.
        assertTrue(buy.getDataString(), buy.getDataString().startsWith("https://shop.welsavel.example?plan=1m&rs_uid="));

        Robo.click(p, "I have paid");
        AlertDialog paid = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(paid).getView()).getChildAt(2)).setText("TID12345678");
        Robo.press(paid, AlertDialog.BUTTON_POSITIVE);
        Robo.waitFor(() -> Robo.shows(p, "Payment request\nWaiting for owner approval"));
        // Submitting stores a payment token for later status checks.
        assertTrue(CloudApi.paymentToken(p).length() > 0);
        // Opened again later, the screen asks the cloud for the request's status.
        PlansActivity again = Robolectric.buildActivity(PlansActivity.class).setup().get();
        Robo.waitFor(() -> Robo.shows(again, "Payment request\nWaiting for owner approval"));
        assertTrue(new LicenseManager(p).status().trial);

        ((EditText) Robo.find(p.getWindow().getDecorView(), "Paste manual licence key")).setText("abcd-1234-efgh");
        Robo.click(p, "Activate key");
        Robo.waitFor(() -> "This licence key is not valid for this account.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new LicenseManager(p).status().trial);
    }

    @Test public void updateAppOffersTheNewerBuild() throws Exception {
        // Config advertises version code 2, labelled "1.1", above the installed build.
        cloud = Robo.cloud(d -> d.getJSONObject("config").put("latest_version_code", 2).getJSONObject("latest_version").put("version", "1.1"));
        PlansActivity p = plans(Robo.signIn(Robo.newPhone(), "Amna").get()).get();
        Robo.click(p, "⬇ Update app");
        Robo.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "Update available".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        Robo.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        Intent open = shadowOf(p).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // Accepting the dialog opens the download link with `ACTION_VIEW`.
        assertEquals("https://shop.welsavel.example/download/welsavel.apk", open.getDataString());
    }
}
