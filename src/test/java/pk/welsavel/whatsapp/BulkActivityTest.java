/*
 * Drives the bulk-send screen through two flows. The first gathers people from a saved list, a CSV
 * file returned as an activity result and pasted lines, then expects the repeated number to
 * collapse, leaving three people. It follows one WhatsApp intent per person, resumes the
 * controller after each to count it as sent, and checks for an interstitial after the second send.
 * The second builds the screen straight from a people extra and a message, then walks Skip,
 * Previous, repeated returns and Stop, reading the running counts from the on-screen text.
 */
package pk.welsavel.whatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import cloud.CloudStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BulkActivityTest {
    private CloudStub cloud;

    @Before public void start() throws Exception { cloud = Robo.cloud(d -> { }); }

    @After public void stop() { cloud.stop(); }

    /**
     * The consent box must be ticked before Start sending does anything; the second test checks
     * the toast shown when it is not.
     */
    private static void consentAndStart(Activity bulk) {
        Robo.click(bulk, "I confirm every person agreed to receive my messages and has not asked me to stop.");
        Robo.click(bulk, "Start sending  →");
    }

    /** Comes back from WhatsApp: the screen resumes. */
    private static void back(ActivityController<BulkActivity> c) { c.pause().resume(); Robo.idle(); }

    @Test public void sendsAPersonalMessageToEachPersonFromAListACsvAndPastedNumbers() throws Exception {
        HybridActivity home = Robo.signIn(Robo.newPhone(), "Amna").get();
        Robo.saveList(home, "Buyers", new Store.Person("Ali", "923001234567"));
        Robo.menu(home, 0);
        ActivityController<BulkActivity> c = Robolectric.buildActivity(BulkActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        BulkActivity bulk = c.get();
        assertTrue("free users see the banner", Robo.shows(bulk, "Ad"));

        Robo.click(bulk, "My broadcast lists");
        // Picks the first saved list, Buyers, which holds Ali.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        File csv = File.createTempFile("people", ".csv");
        // A header row plus one number in local format, which the send loop below expects as
        // 923331234567.
        Files.write(csv.toPath(), "Phone,Name\n0333 1234567,Sara\n".getBytes(StandardCharsets.UTF_8));
        Robo.click(bulk, "CSV file");
        shadowOf(bulk).receiveResult(shadowOf(bulk).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(csv)));
        Robo.click(bulk, "Paste numbers");
        AlertDialog paste = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(paste).getView()).setText("Bilal, 03451234567\nAli, 0300 1234567");
        Robo.press(paste, AlertDialog.BUTTON_POSITIVE);
        assertTrue(Robo.shows(bulk, "3 people selected"));

        Robo.click(bulk, "Next: write message  →");
        Robo.click(bulk, "📞 Follow-up");
        consentAndStart(bulk);
        // People are sent in the order they were added: list, CSV, paste. Start sending opens
        // WhatsApp for the first person itself, so the button is clicked only for the later two.
        for (String phone : new String[]{"923001234567", "923331234567", "923451234567"}) {
            if (!phone.equals("923001234567")) Robo.click(bulk, "Open WhatsApp & Send");
            Intent wa = shadowOf(bulk).getNextStartedActivity();
            assertEquals("com.whatsapp", wa.getPackage());
            // The Follow-up template opens with the greeting, percent-encoded with %20 for each
            // space.
            assertTrue(wa.getDataString(), wa.getDataString().startsWith("whatsapp://send?phone=" + phone + "&text=Assalam%20o%20Alaikum%20"));
            // Coming back from WhatsApp is what counts the current person as sent and moves on.
            back(c);
            if (phone.equals("923331234567")) {
                Dialog ad = ShadowDialog.getLatestDialog();
                assertTrue("an interstitial after the second send", ad.isShowing() && Robo.find(ad.getWindow().getDecorView(), "Tap to close") != null);
                ad.dismiss();
            }
        }
        assertTrue(Robo.shows(bulk, "All done!"));
        // All three were sent and none skipped.
        assertTrue(Robo.shows(bulk, "3 messages sent, 0 skipped."));
    }

    @Test public void sentSkippedPreviousAndStopKeepTheCounts() {
        ArrayList<Store.Person> people = new ArrayList<>();
        // Gives the three numbers 923000000001, 923000000002 and 923000000003.
        for (int i = 1; i <= 3; i++) people.add(new Store.Person("P" + i, "92300000000" + i));
        Intent intent = new Intent().putStringArrayListExtra("people", Store.pack(people)).putExtra("message", "Hi {name}");
        ActivityController<BulkActivity> c = Robolectric.buildActivity(BulkActivity.class, intent).setup();
        BulkActivity bulk = c.get();
        Robo.click(bulk, "Start sending  →");
        assertEquals("Please tick the consent box.", ShadowToast.getTextOfLatestToast());
        consentAndStart(bulk);
        // WhatsApp opens for P1 at once, with {name} filled in.
        assertTrue(shadowOf(bulk).getNextStartedActivity().getDataString().endsWith("text=Hi%20P1"));
        Robo.click(bulk, "Skip");
        // Skip is ignored while WhatsApp is open, so the screen stays on person 1.
        assertTrue("no skip while WhatsApp is open", Robo.shows(bulk, "Person 1 of 3"));
        back(c);
        // The second return has no WhatsApp send open, so the counts stay at one sent.
        back(c);
        assertTrue("a second return counts nothing", Robo.shows(bulk, "1 sent  •  0 skipped  •  2 left"));
        Robo.click(bulk, "Skip");
        assertTrue(Robo.shows(bulk, "1 sent  •  1 skipped  •  1 left"));
        // Each Previous steps back one person and undoes that person's count: first the skip, then
        // the send.
        Robo.click(bulk, "← Previous");
        assertTrue(Robo.shows(bulk, "1 sent  •  0 skipped  •  2 left"));
        Robo.click(bulk, "← Previous");
        assertTrue(Robo.shows(bulk, "0 sent  •  0 skipped  •  3 left"));
        // From the start again: skip P1, skip P2, send P3, giving 1 sent and 2 skipped.
        Robo.click(bulk, "Skip");
        Robo.click(bulk, "Skip");
        Robo.click(bulk, "Open WhatsApp & Send");
        back(c);
        assertTrue(Robo.shows(bulk, "1 messages sent, 2 skipped."));
        // Going back from the done screen and confirming Stop returns to the people picker.
        Robo.click(bulk, "← Back to last person");
        Robo.click(bulk, "Stop");
        Robo.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(Robo.shows(bulk, "Who do you want to message?"));
    }
}
