package pk.welsavel.whatsapp;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: the cloud stub on loopback, then the launcher under Robolectric,
 * printing what the start screen shows. With -Dphone=... -Dpassword=... -Dname=... it also
 * creates that account and prints the signed-in screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test public void start() throws Exception {
        Robo.cloud(d -> { });
        Activity a = Robolectric.setupActivity(HybridActivity.class);
        System.out.println("WelsaVel start screen: " + Robo.texts(a.getWindow().getDecorView()));
        String phone = System.getProperty("phone");
        if (phone == null) return;
        Robo.type(a, "Mobile number, e.g. 03001234567", phone);
        Robo.type(a, "Password", System.getProperty("password", ""));
        Robo.type(a, "Your name (only to create an account)", System.getProperty("name", ""));
        Robo.click(a, System.getProperty("name") == null ? "Sign in" : "Create account");
        Robo.waitFor(() -> Robo.shows(a, "Chats") || org.robolectric.shadows.ShadowToast.getLatestToast() != null);
        System.out.println("After sign-in: " + Robo.texts(a.getWindow().getDecorView())
                + (Robo.shows(a, "Chats") ? "" : "  toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
    }
}
