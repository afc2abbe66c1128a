/*
 * Drives the list editor to create a group from pasted lines that mix a registered account with a
 * number that never signed up. Only the registered person joins. The rest are offered an invite,
 * which opens the bulk screen with just that number. The created chat is then read back from
 * Firestore, and a message is sent through it.
 */
package pk.welsavel.whatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.List;

import cloud.CloudStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ListEditorActivityTest {
    private CloudStub cloud;

    @Before public void start() throws Exception { cloud = Robo.cloud(d -> { }); }

    @After public void stop() { cloud.stop(); }

    @Test public void aGroupHoldsTheRegisteredPeopleAndInvitesTheRest() {
        // The second number never signs in, so it stays the outsider.
        String bilalPhone = Robo.newPhone(), outsider = Robo.newPhone();
        // Registers this account first so the editor can match the pasted number to a uid.
        Robo.signIn(bilalPhone, "Bilal");
        String bilal = FirebaseAuth.getInstance().getUid();
        // `Robo.signIn` signs out before signing in, so the group creator is this second account.
        HybridActivity a = Robo.signIn(Robo.newPhone(), "Amna").get();
        Robo.click(a, "New group");
        ListEditorActivity editor = Robo.next(a);
        assertTrue(Robo.shows(editor, "New group"));
        Robo.type(editor, "e.g. DHA Phase 6 Buyers", "DHA Buyers");
        Robo.click(editor, "✍ Paste");
        AlertDialog paste = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(paste).getView()).setText("Bilal, " + bilalPhone + "\nNew buyer, " + outsider);
        Robo.press(paste, AlertDialog.BUTTON_POSITIVE);
        Robo.click(editor, "Create group");

        AlertDialog invite = ShadowAlertDialog.getLatestAlertDialog();
        // The count is 1 because only the outsider lacks an account.
        assertEquals("1 people are not on WelsaVel yet, so they are not in the group. Invite them on WhatsApp?", shadowOf(invite).getMessage());
        Robo.press(invite, AlertDialog.BUTTON_POSITIVE);
        // The editor starts the chat before the bulk screen. `Robo.next` takes the first started
        // intent, so the following call gets the bulk one.
        ChatActivity group = Robo.next(editor);
        Intent bulk = shadowOf(editor).getNextStartedActivity();
        assertEquals(BulkActivity.class.getName(), bulk.getComponent().getClassName());
        assertEquals(Store.normalize(outsider), Store.unpack(bulk.getStringArrayListExtra("people")).get(0).phone);
        // Two members: the creator plus the one registered person.
        assertEquals("2 members", group.getIntent().getStringExtra("subtitle"));

        DocumentSnapshot chat = FirebaseFirestore.getInstance().collection("chats").document(group.getIntent().getStringExtra("chatId")).get().getResult();
        assertEquals("group", chat.getString("type"));
        assertTrue(((List<?>) chat.get("members")).contains(bilal));
        Robo.send(group, "Welcome to the group");
        DocumentSnapshot message = FirebaseFirestore.getInstance().collection("chats").document(chat.getId())
                .collection("messages").get().getResult().getDocuments().get(0);
        // The stored message carries the sender's display name from sign-up.
        assertEquals("Amna", message.getString("senderName"));
        assertTrue(Robo.shows(group, "Welcome to the group"));
    }
}
