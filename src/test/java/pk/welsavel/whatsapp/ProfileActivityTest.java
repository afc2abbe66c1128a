/*
 * Tests both profile screens against a cloud stub and Firebase. On an account's own profile, the
 * shown number falls back to the sign-in number when the users document has none. Saving details
 * normalises the phone, lowercases the email and moves the `phoneOwners` claim from the old number
 * to the new one. A picked picture is uploaded and served back. On the other person's profile,
 * shared files are listed, and clearing the chat marks every message hidden for the viewer instead
 * of deleting it.
 */
package pk.welsavel.whatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.WriteBatch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cloud.CloudStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {
    private CloudStub cloud;

    @Before public void start() throws Exception { cloud = Robo.cloud(d -> { }); }

    @After public void stop() { cloud.stop(); }

    /**
     * Menu item 2 opens the signed-in account's profile. The idle lets its first load settle
     * before callers read it.
     */
    static ProfileActivity myProfile(HybridActivity home) {
        Robo.menu(home, 2);
        ProfileActivity p = Robo.next(home);
        Robo.idle();
        return p;
    }

    /**
     * Fills the details dialog, whose form holds name, phone and email fields at children 0, 1 and
     * 2, and confirms it.
     */
    static void editDetails(ProfileActivity p, String name, String phone, String email) {
        Robo.click(p, "Edit profile details");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup form = (ViewGroup) shadowOf(d).getView();
        ((EditText) form.getChildAt(0)).setText(name);
        ((EditText) form.getChildAt(1)).setText(phone);
        ((EditText) form.getChildAt(2)).setText(email);
        Robo.press(d, AlertDialog.BUTTON_POSITIVE);
    }

    @Test public void ownProfileShowsTheSignInNumberAndSavesDetailsAndPicture() throws Exception {
        String phone = Robo.newPhone(), stored = Store.normalize(phone);
        HybridActivity home = Robo.signIn(phone, "Amna").get();
        String uid = FirebaseAuth.getInstance().getUid();
        // An account whose users document holds no phone: the number comes from the sign-in email.
        Map<String, Object> nameOnly = new HashMap<>();
        nameOnly.put("name", "Amna");
        FirebaseFirestore.getInstance().collection("users").document(uid).set(nameOnly);
        ProfileActivity p = myProfile(home);
        assertTrue(Robo.texts(p.getWindow().getDecorView()).toString(), Robo.shows(p, "+" + stored));

        // "0300 1112223" must be stored as 923001112223, and the email lowercased.
        editDetails(p, "Amna Khan", "0300 1112223", "Amna@Example.com");
        assertEquals("Profile details saved.", ShadowToast.getTextOfLatestToast());
        DocumentSnapshot user = FirebaseFirestore.getInstance().collection("users").document(uid).get().getResult();
        assertEquals("923001112223", user.getString("phone"));
        assertEquals("amna@example.com", user.getString("email"));
        // Ownership is keyed by the normalised number and points at this uid.
        assertEquals(uid, FirebaseFirestore.getInstance().collection("phoneOwners").document("923001112223").get().getResult().getString("ownerUid"));
        // The sign-in number it had before is free again.
        assertFalse(FirebaseFirestore.getInstance().collection("phoneOwners").document(stored).get().getResult().exists());

        // A small 40×30 PNG written to a temp file stands in for the picked image.
        File picture = File.createTempFile("picture", ".png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Robo.click(p, "Upload profile picture");
        // Answers the image picker request with the file's URI.
        shadowOf(p).receiveResult(shadowOf(p).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Robo.waitFor(() -> "Profile picture updated.".equals(ShadowToast.getTextOfLatestToast()));
        String url = FirebaseFirestore.getInstance().collection("users").document(uid).get().getResult().getString("photoUrl");
        // Reads the stored `photoUrl` back to confirm the upload is served with content.
        try (InputStream in = new URL(url).openStream()) { assertTrue(in.readAllBytes().length > 0); }

        // The number now belongs to this account, so another account cannot claim it.
        ProfileActivity other = myProfile(Robo.signIn(Robo.newPhone(), "Bilal").get());
        // "03001112223" normalises to the number now owned by the first account, so the save is
        // refused.
        editDetails(other, "Bilal", "03001112223", "bilal@example.com");
        assertEquals("This mobile number belongs to another account.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void theOtherPersonsProfileListsSharedMediaAndClearsTheChat() throws Exception {
        String amnaPhone = Robo.newPhone();
        Robo.signIn(amnaPhone, "Amna");
        // Opens a chat from the second account with the first; `me` below is therefore the second
        // account.
        ChatActivity chat = Robo.newChat(Robo.signIn(Robo.newPhone(), "Bilal").get(), "Amna", amnaPhone);
        String me = FirebaseAuth.getInstance().getUid();
        Map<String, Object> m = new HashMap<>();
        m.put("text", "");
        m.put("senderId", me);
        m.put("createdAt", 1L);
        // A message with a media URL and file name on the stub, which the profile should list as
        // shared media.
        m.put("mediaUrl", cloud.base() + "/media/x/plan.pdf");
        m.put("fileName", "plan.pdf");
        String chatId = chat.getIntent().getStringExtra("chatId");
        FirebaseFirestore.getInstance().collection("chats").document(chatId).collection("messages").add(m);
        // A long chat: more messages than one batch of writes takes.
        WriteBatch older = FirebaseFirestore.getInstance().batch();
        // With the shared file and the message sent next, the chat holds 452 messages.
        for (int i = 0; i < 450; i++) older.set(FirebaseFirestore.getInstance().collection("chats").document(chatId).collection("messages").document(), Map.of("text", "Offer " + i, "senderId", me, "createdAt", 0L));
        older.commit();
        Robo.send(chat, "See the plan");
        // Tapping the view that shows "A" opens the other person's profile.
        Robo.click(chat, "A");
        ProfileActivity p = Robo.next(chat);
        Robo.idle();
        assertTrue(Robo.shows(p, "Amna"));
        assertTrue(Robo.shows(p, "📎  plan.pdf"));

        // Clearing is confirmed through a dialog, and a toast reports it.
        Robo.click(p, "Clear this chat and media");
        Robo.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Chat cleared.", ShadowToast.getTextOfLatestToast());
        // Every message, including those written in the batch, must list this uid in `hiddenFor`.
        for (DocumentSnapshot d : FirebaseFirestore.getInstance().collection("chats").document(chatId).collection("messages").get().getResult().getDocuments())
            assertTrue(((List<?>) d.get("hiddenFor")).contains(me));
    }
}
