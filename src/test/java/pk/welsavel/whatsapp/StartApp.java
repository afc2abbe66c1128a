package pk.welsavel.whatsapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

import cloud.CloudStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start command: the cloud stub on loopback, then the launcher under Robolectric,
 * printing what the start screen shows. With -Dphone=... -Dpassword=... (and -Dname=... for a new
 * account) it also signs in and prints the signed-in screen and any dialog it brings up.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test public void start() throws Exception {
        CloudStub cloud = new CloudStub(0, "stubs/cloud/cloud-data.json");
        System.setProperty("welsavel.cloud.base", cloud.base());
        Activity a = Robolectric.setupActivity(HybridActivity.class);
        System.out.println("WelsaVel start screen: " + Robo.texts(a.getWindow().getDecorView()));
        String phone = System.getProperty("phone");
        if (phone != null) {
            Robo.type(a, "Mobile number, e.g. 03001234567", phone);
            Robo.type(a, "Password", System.getProperty("password", ""));
            Robo.type(a, "Your name (only to create an account)", System.getProperty("name", ""));
            Robo.click(a, System.getProperty("name") == null ? "Sign in" : "Create account");
            Robo.waitFor(() -> Robo.shows(a, "Chats") || ShadowToast.getLatestToast() != null);
            Thread.sleep(1000);
            Robo.idle();
            System.out.println("After sign-in: " + Robo.texts(a.getWindow().getDecorView())
                    + (Robo.shows(a, "Chats") ? "" : "  toast: " + ShadowToast.getTextOfLatestToast()));
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d.isShowing() && d instanceof AlertDialog)
                    System.out.println("Dialog: " + shadowOf((AlertDialog) d).getTitle() + " - " + shadowOf((AlertDialog) d).getMessage());
        }
        cloud.stop();
    }
}
