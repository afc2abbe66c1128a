/*
 * Tests the main activity's account and list flows against the cloud stub. Signing in maps a phone
 * number to an auth email built from the normalised number and writes name and phone to the users
 * document, and the form refuses bad input locally before any call. Other cases check that a
 * number already taken blocks another account's profile, and that a chat started by one account
 * shows in the other's chat list and opens with the sender's ids. They also check that a saved
 * broadcast list appears on the Broadcast tab, and that backup, restore and the one-time restore
 * offer bring deleted lists back.
 */
package pk.welsavel.whatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.Arrays;

import cloud.CloudStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HybridActivityTest {
    private CloudStub cloud;

    @Before public void start() throws Exception { cloud = Robo.cloud(d -> { }); }

    @After public void stop() { cloud.stop(); }

    @Test public void signInCreatesTheAccountAndSignsBackIn() {
        String phone = Robo.newPhone(), stored = Store.normalize(phone);
        HybridActivity a = Robo.signIn(phone, "Amna").get();
        // The email is "p", then the normalised digits, then the login domain.
        assertEquals("p" + stored + "@login.welsavel.app", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        DocumentSnapshot user = FirebaseFirestore.getInstance().collection("users").document(FirebaseAuth.getInstance().getUid()).get().getResult();
        assertEquals("Amna", user.getString("name"));
        assertEquals(stored, user.getString("phone"));

        // Menu item 4 leads back to the sign-in form, offering Create account.
        Robo.menu(a, 4);
        Robo.idle();
        assertTrue(Robo.shows(a, "Create account"));
        // Refused before any call: a bad number, no password, no name for a new account.
        Robo.type(a, "Mobile number, e.g. 03001234567", "12345");
        Robo.click(a, "Sign in");
        assertEquals("Enter a valid mobile number.", ShadowToast.getTextOfLatestToast());
        // The same number typed as +92 with spaces passes the number check, so the next refusal is
        // the missing password.
        Robo.type(a, "Mobile number, e.g. 03001234567", "+92 " + phone.substring(1));
        Robo.click(a, "Sign in");
        assertEquals("Enter your password.", ShadowToast.getTextOfLatestToast());
        Robo.type(a, "Password", "wrong-one");
        // Create account without a name is refused locally.
        Robo.click(a, "Create account");
        assertEquals("Enter your name to create an account.", ShadowToast.getTextOfLatestToast());
        // The wrong password fails at sign-in, and nobody is left signed in.
        Robo.click(a, "Sign in");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sign in failed"));
        assertEquals(null, FirebaseAuth.getInstance().getCurrentUser());
        Robo.type(a, "Password", "secret123");
        Robo.click(a, "Sign in");
        Robo.waitFor(() -> Robo.shows(a, "Chats"));
        // The right password reaches the same account, so the uid matches the users document read
        // earlier.
        assertEquals(user.getId(), FirebaseAuth.getInstance().getUid());
    }

    @Test public void aNewAccountsNumberIsClaimedSoNoOtherAccountTakesIt() {
        String amnaPhone = Robo.newPhone();
        Robo.signIn(amnaPhone, "Amna");
        ProfileActivity other = ProfileActivityTest.myProfile(Robo.signIn(Robo.newPhone(), "Bilal").get());
        // Bilal tries to put Amna's number on his profile, and the claim made when her account was
        // created refuses it.
        ProfileActivityTest.editDetails(other, "Bilal", amnaPhone, "bilal@example.com");
        assertEquals("This mobile number belongs to another account.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void aMessageFromAnotherAccountShowsInTheChatListAndOpens() {
        String amnaPhone = Robo.newPhone(), bilalPhone = Robo.newPhone();
        Robo.signIn(amnaPhone, "Amna");
        String amna = FirebaseAuth.getInstance().getUid();
        HybridActivity b = Robo.signIn(bilalPhone, "Bilal").get();
        String bilal = FirebaseAuth.getInstance().getUid();

        ChatActivity chat = Robo.newChat(b, "Amna", amnaPhone);
        // The chat id comes from the two uids, in either order.
        assertEquals(Directory.chatId(amna, bilal), chat.getIntent().getStringExtra("chatId"));
        Robo.send(chat, "Salam, plot is available");

        HybridActivity a = Robo.signIn(amnaPhone, null).get();
        assertTrue(Robo.shows(a, "Bilal"));
        // Tapping the last-message row opens the chat, with Bilal's uid and normalised phone as
        // extras.
        Robo.click(a, "Salam, plot is available");
        ChatActivity opened = Robo.next(a);
        assertEquals(bilal, opened.getIntent().getStringExtra("otherUid"));
        assertEquals(Store.normalize(bilalPhone), opened.getIntent().getStringExtra("phone"));
        assertTrue(Robo.shows(opened, "Salam, plot is available"));
    }

    @Test public void aSavedBroadcastListShowsOnTheBroadcastTabAndOpens() {
        ActivityController<HybridActivity> c = Robo.signIn(Robo.newPhone(), "Amna");
        HybridActivity a = c.get();
        Robo.click(a, "Broadcast");
        Robo.click(a, "New broadcast list");
        ListEditorActivity editor = Robo.next(a);
        Robo.type(editor, "e.g. Plot Investors", "Plot Investors");
        Robo.click(editor, "✍ Paste");
        AlertDialog paste = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(paste).getView()).setText("Ali, 03001234567\n03331234567\nnot a number");
        Robo.press(paste, AlertDialog.BUTTON_POSITIVE);
        Robo.click(editor, "Save list");
        assertTrue(editor.isFinishing());
        // Pausing and resuming makes the tab reload the lists saved by the editor.
        c.pause().resume();
        assertTrue(Robo.shows(a, "Plot Investors (2 people)"));
        Robo.click(a, "Plot Investors (2 people)");
        BroadcastActivity list = Robo.next(a);
        // The second pasted number is shown in +92 form.
        assertTrue(Robo.shows(list, "+923331234567"));
    }

    @Test public void backUpNowAndRestoreBringTheListsBack() {
        ActivityController<HybridActivity> c = Robo.signIn(Robo.newPhone(), "Amna");
        HybridActivity a = c.get();
        Store.SavedList list = Robo.saveList(a, "Buyers", new Store.Person("Ali", "923001234567"));
        Robo.menu(a, 3);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 2 of the backup dialog picks the weekly schedule, and it is stored before the
        // dialog is confirmed.
        shadowOf(dialog).clickOnItem(2);
        assertEquals(CloudBackup.WEEKLY, new CloudBackup(a).scheduleDays());
        // The positive button backs up now.
        Robo.press(dialog, AlertDialog.BUTTON_POSITIVE);
        Robo.waitFor(() -> "Cloud backup completed.".equals(ShadowToast.getTextOfLatestToast()));

        Store.delete(a, list.id);
        Robo.menu(a, 3);
        // The neutral button restores from the cloud.
        Robo.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
        Robo.waitFor(() -> Store.find(a, list.id) != null);
        Robo.click(a, "Broadcast");
        assertTrue(Robo.shows(a, "Buyers (1 people)"));

        // A new phone: the backup is offered once after sign-in.
        Store.delete(a, list.id);
        // Clearing the backup preferences makes this device look as if it never backed up, which
        // brings the restore offer up after sign-in.
        RuntimeEnvironment.getApplication().getSharedPreferences("welsavel_backup", Context.MODE_PRIVATE).edit().clear().commit();
        // phoneOf rebuilds the signed-in number from the auth email, so the same account signs in
        // again.
        HybridActivity again = Robo.signIn(phoneOf(), null).get();
        Robo.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "Restore".contentEquals(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText()));
        Robo.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        Robo.waitFor(() -> Store.find(again, list.id) != null);
        assertFalse(Store.lists(again).isEmpty());
    }

    private static String phoneOf() {
        String email = FirebaseAuth.getInstance().getCurrentUser().getEmail();
        return "+" + email.substring(1, email.indexOf('@'));
    }
}
