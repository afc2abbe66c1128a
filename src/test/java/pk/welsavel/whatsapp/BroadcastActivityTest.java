/*
 * Runs a broadcast list end to end with two accounts against the cloud stub, which is started
 * before each test and stopped after it. The list holds one registered user and one outsider.
 * Sending a {name} template puts a personalised chat message in-app for the registered person, and
 * the outsider is handed, with the raw template, to the next started activity. Edit and Delete are
 * then checked from the same screen.
 */
package pk.welsavel.whatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import cloud.CloudStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BroadcastActivityTest {
    private CloudStub cloud;

    @Before public void start() throws Exception { cloud = Robo.cloud(d -> { }); }

    @After public void stop() { cloud.stop(); }

    @Test public void sendGoesInAppToUsersAndThroughWhatsAppToTheRest() {
        String bilalPhone = Robo.newPhone(), outsider = Robo.newPhone();
        // Bilal signs in first only so that his number belongs to an account; the later sign-in
        // makes Amna the sender.
        Robo.signIn(bilalPhone, "Bilal");
        String bilal = FirebaseAuth.getInstance().getUid();
        HybridActivity a = Robo.signIn(Robo.newPhone(), "Amna").get();
        String amna = FirebaseAuth.getInstance().getUid();
        Store.SavedList list = Robo.saveList(a, "Investors", new Store.Person("Bilal", Store.normalize(bilalPhone)),
                new Store.Person("Chaudhry", Store.normalize(outsider)));
        Robo.click(a, "Broadcast");
        Robo.click(a, "Investors (2 people)");
        BroadcastActivity screen = Robo.next(a);

        // An empty message is refused with a toast before any confirm dialog appears.
        Robo.send(screen, "");
        assertEquals("Type a message first.", ShadowToast.getTextOfLatestToast());
        Robo.send(screen, "Hi {name}, new plots in DHA");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Send to 2 people", shadowOf(confirm).getTitle());
        Robo.press(confirm, AlertDialog.BUTTON_POSITIVE);
        // Only Bilal has an account, so 1 of the 2 people is delivered in-app.
        assertEquals("Delivered to 1 WelsaVel users.", ShadowToast.getTextOfLatestToast());
        DocumentSnapshot chat = FirebaseFirestore.getInstance().collection("chats").document(Directory.chatId(amna, bilal)).get().getResult();
        // The in-app copy has {name} already filled with Bilal, while the intent below keeps the
        // template so each remaining person can get their own name.
        assertEquals("Hi Bilal, new plots in DHA", chat.getString("lastMessage"));
        Intent bulk = shadowOf(screen).getNextStartedActivity();
        assertEquals("Hi {name}, new plots in DHA", bulk.getStringExtra("message"));
        assertEquals("Chaudhry", Store.unpack(bulk.getStringArrayListExtra("people")).get(0).name);

        // Edit starts the editor for this same list, passing its id as listId.
        Robo.click(screen, "Edit");
        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals(list.id, edit.getStringExtra("listId"));
        Robo.click(screen, "Delete");
        Robo.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // A confirmed delete both closes the screen and removes the list from the store.
        assertTrue(screen.isFinishing());
        assertNull(Store.find(screen, list.id));
    }
}
