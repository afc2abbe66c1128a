/*
 * Drives UpdateChecker.check against a loopback CloudStub whose config names a latest and a
 * minimum build, and tells apart the dialog, toast or link launch that follows. Each check clears
 * the stored config first, then waits until the refreshed latest code has been stored before it
 * reads the newest dialog.
 */
package pk.welsavel.whatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import cloud.CloudStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    /** Checks against a cloud that names the given builds; gives the dialog, or null. */
    private static AlertDialog check(Activity a, int latest, int minimum, String url, boolean quiet) throws Exception {
        // Edits the cloud data so that config carries both codes and its latest_version object
        // carries the download link.
        CloudStub cloud = Robo.cloud(d -> d.getJSONObject("config").put("latest_version_code", latest).put("minimum_version_code", minimum)
                .getJSONObject("latest_version").put("download_url", url));
        ShadowAlertDialog.reset();
        ShadowToast.reset();
        // Without this clearing, a latest code kept from the previous check could satisfy the wait
        // below before this check has finished.
        a.getSharedPreferences("welsavel_config", Activity.MODE_PRIVATE).edit().clear().commit();
        UpdateChecker.check(a, quiet);
        // The comparison runs in the same callback that stores the refreshed config.
        Robo.waitFor(() -> new AppConfig(a).latestVersionCode() == latest);
        cloud.stop();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test public void newerMinimumAndCurrentBuildsAreToldApart() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // The running build must count as 1: 2 over minimum 1 is offered as optional, 3 over
        // minimum 2 is forced, and 1 over minimum 1 is current.
        AlertDialog newer = check(a, 2, 1, "https://x.example/new.apk", false);
        assertEquals("Update available", shadowOf(newer).getTitle());
        assertTrue(shadowOf(newer).isCancelable());

        // quiet does not hold back a required update.
        AlertDialog forced = check(a, 3, 2, "https://x.example/new.apk", true);
        assertEquals("Update required", shadowOf(forced).getTitle());
        assertFalse(shadowOf(forced).isCancelable());
        Robo.press(forced, AlertDialog.BUTTON_POSITIVE);
        // The press opens the link but the forced dialog stays up.
        assertTrue("it stays up below the minimum", forced.isShowing());
        assertEquals("https://x.example/new.apk", shadowOf(a).getNextStartedActivity().getDataString());

        AlertDialog noLink = check(a, 2, 1, "", false);
        Robo.press(noLink, AlertDialog.BUTTON_POSITIVE);
        assertEquals("The update link is not available yet. Please try again later.", ShadowToast.getTextOfLatestToast());
        // With an empty link only the toast appears and no activity is started.
        assertNull(shadowOf(a).getNextStartedActivity());

        assertNull(check(a, 1, 1, "", false));
        assertEquals("You have the latest version.", ShadowToast.getTextOfLatestToast());
        // In quiet mode even the up-to-date toast is held back.
        assertNull(check(a, 1, 1, "", true));
        assertNull(ShadowToast.getLatestToast());
    }
}
