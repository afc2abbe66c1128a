/*
 * Tests the chat screen against the cloud stub, with Amna and Bilal registered before each test.
 * signIn with a null name is used to sign an existing account back in, which switches the side
 * that is acting. messages() reads the chat's stored messages straight from Firestore in createdAt
 * order, so the assertions check stored state and not only the screen. The cases cover read ticks
 * and quoted replies, delayed deletion with UNDO, forwarding, a selection kept across new
 * messages, a destroyed screen that no longer updates, and document and camera attachments fetched
 * back from the stub by URL.
 */
package pk.welsavel.whatsapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cloud.CloudStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    private CloudStub cloud;
    private String amnaPhone, bilalPhone;

    /**
     * Both accounts exist before each test, so either side can open a chat with the other by phone
     * number.
     */
    @Before public void start() throws Exception {
        cloud = Robo.cloud(d -> { });
        amnaPhone = Robo.newPhone();
        bilalPhone = Robo.newPhone();
        Robo.signIn(amnaPhone, "Amna");
        Robo.signIn(bilalPhone, "Bilal");
    }

    @After public void stop() { cloud.stop(); }

    /**
     * Reads the messages subcollection under the chatId extra the screen was opened with, sorted
     * by createdAt, so index 0 is the oldest message.
     */
    private List<DocumentSnapshot> messages(ChatActivity chat) {
        return FirebaseFirestore.getInstance().collection("chats").document(chat.getIntent().getStringExtra("chatId"))
                .collection("messages").orderBy("createdAt").get().getResult().getDocuments();
    }

    @Test public void aReadMessageGetsTwoTicksAndAReplyQuotesIt() {
        // Bilal writes first; Amna opening the chat afterwards is what marks his message read.
        Robo.send(Robo.newChat(Robo.signIn(bilalPhone, null).get(), "Amna", amnaPhone), "Is the plot still available?");

        ChatActivity amna = Robo.newChat(Robo.signIn(amnaPhone, null).get(), "Bilal", bilalPhone);
        assertEquals(Boolean.TRUE, messages(amna).get(0).getBoolean("read"));
        // A long press selects the message and Reply quotes it in the next send: replyToId stores
        // the quoted document's id and replyText its text.
        Robo.longPress(amna, "Is the plot still available?");
        Robo.click(amna, "Reply");
        Robo.send(amna, "Yes, it is");
        DocumentSnapshot reply = messages(amna).get(1);
        assertEquals(messages(amna).get(0).getId(), reply.getString("replyToId"));
        assertEquals("Is the plot still available?", reply.getString("replyText"));

        ChatActivity bilal = Robo.newChat(Robo.signIn(bilalPhone, null).get(), "Amna", amnaPhone);
        // On Bilal's side his sent message ends with the double tick because Amna has read it; if
        // the check fails, its message lists every text on screen.
        assertTrue(Robo.texts(bilal.getWindow().getDecorView()).toString(), Robo.find(bilal.getWindow().getDecorView(), "✓✓").getText().toString().endsWith("✓✓"));
        // The quote is shown with the reply under a ↩ prefix.
        assertTrue(Robo.shows(bilal, "↩  Is the plot still available?"));

        // The WhatsApp button opens that person's WhatsApp chat; the avatar opens the profile.
        Robo.click(bilal, "WhatsApp");
        Intent wa = shadowOf(bilal).getNextStartedActivity();
        assertEquals("com.whatsapp", wa.getPackage());
        assertTrue(wa.getDataString().startsWith("whatsapp://send?phone=" + Store.normalize(amnaPhone)));
        // "A" is Amna's initial on the avatar.
        Robo.click(bilal, "A");
        assertEquals(ProfileActivity.class.getName(), shadowOf(bilal).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void deleteCanBeUndoneThenDeletesAndForwardGoesToAnotherUser() {
        String saraPhone = Robo.newPhone();
        Robo.signIn(saraPhone, "Sara");
        ChatActivity chat = Robo.newChat(Robo.signIn(bilalPhone, null).get(), "Amna", amnaPhone);
        Robo.send(chat, "Price is 1 crore");
        Robo.send(chat, "Call me");

        Robo.longPress(chat, "Call me");
        Robo.click(chat, "Delete");
        // Deleting hides the message at once, but the stored copy is removed only after a delay;
        // UNDO restores the bubble, and after 4 idle seconds both messages are still stored.
        Robo.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(Robo.shows(chat, "Call me"));
        Robo.click(chat, "UNDO");
        assertTrue(Robo.shows(chat, "Call me"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(2, messages(chat).size());

        Robo.longPress(chat, "Call me");
        Robo.click(chat, "Delete");
        Robo.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // Without UNDO, idling past the delay leaves one stored message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(1, messages(chat).size());

        // A second delete within the three seconds: UNDO takes back only that one.
        Robo.send(chat, "Old offer");
        Robo.send(chat, "Wrong number");
        for (String text : new String[]{"Old offer", "Wrong number"}) {
            Robo.longPress(chat, text);
            Robo.click(chat, "Delete");
            Robo.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        }
        Robo.click(chat, "UNDO");
        // Only Wrong number returns; Old offer stays deleted.
        assertFalse(Robo.shows(chat, "Old offer"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(Robo.shows(chat, "Wrong number"));
        // What remains stored is Price is 1 crore and Wrong number.
        assertEquals(2, messages(chat).size());

        Robo.longPress(chat, "Price is 1 crore");
        Robo.click(chat, "Forward");
        // Forward asks a people picker for a result; the result carries packed Person entries,
        // here only Sara.
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        ArrayList<Store.Person> sara = new ArrayList<>();
        sara.add(new Store.Person("Sara", Store.normalize(saraPhone)));
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("people", Store.pack(sara)));
        Robo.idle();
        assertEquals("1 item(s) forwarded to Sara", ShadowToast.getTextOfLatestToast());
        ChatActivity withSara = Robo.newChat(Robo.signIn(saraPhone, null).get(), "Bilal", bilalPhone);
        // The forwarded copy lands in the Bilal and Sara chat, with forwarded set to true.
        assertEquals(Boolean.TRUE, messages(withSara).get(0).getBoolean("forwarded"));
        assertTrue(Robo.shows(withSara, "Price is 1 crore"));
    }

    @Test public void aSelectionOutlivesNewMessagesAndAClosedChatStopsListening() {
        ChatActivity chat = Robo.newChat(Robo.signIn(bilalPhone, null).get(), "Amna", amnaPhone);
        Robo.send(chat, "Plot 12 is sold");
        // Selecting one message and then sending another must leave the selection in place.
        Robo.longPress(chat, "Plot 12 is sold");
        Robo.send(chat, "Plot 14 is free");
        assertTrue(Robo.texts(chat.getWindow().getDecorView()).contains("✓"));

        // A second screen on the same chat is built and torn down through destroy; a message sent
        // afterwards must not reach its views, which shows it stopped listening.
        ActivityController<ChatActivity> closed = Robolectric.buildActivity(ChatActivity.class, chat.getIntent()).setup();
        closed.pause().stop().destroy();
        Robo.send(chat, "Plot 15 too");
        assertFalse(Robo.shows(closed.get(), "Plot 15 too"));
    }

    @Test public void attachmentsAreUploadedAndTheirLinkServesTheFile() throws Exception {
        ChatActivity chat = Robo.newChat(Robo.signIn(bilalPhone, null).get(), "Amna", amnaPhone);
        // A picked document whose name has a space, as a document provider names it.
        byte[] bytes = "%PDF-1.4 plot map".getBytes(StandardCharsets.UTF_8);
        // The fake cursor answers every column with the same file name and the byte count, which
        // is all the screen needs to read a display name and a size.
        Uri document = Uri.parse("content://documents/plot-map");
        shadowOf(chat.getContentResolver()).setCursor(document, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public boolean isNull(int column) { return false; }
            @Override public String getString(int column) { return "DHA-Phase6 plot map.pdf"; }
            @Override public long getLong(int column) { return bytes.length; }
            @Override public void close() {}
        });
        // Reading that URI returns the PDF bytes.
        shadowOf(chat.getContentResolver()).registerInputStreamSupplier(document, () -> new ByteArrayInputStream(bytes));
        Robo.click(chat, "＋");
        // Item 2 of the attach menu is the document picker; item 0, used later, is the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(document));
        Robo.send(chat, "Site map");
        // The upload runs asynchronously, so the test waits for the message document to exist.
        Robo.waitFor(() -> messages(chat).size() == 1);
        DocumentSnapshot m = messages(chat).get(0);
        assertEquals("Site map", m.getString("text"));
        assertEquals("DHA-Phase6 plot map.pdf", m.getString("fileName"));
        assertTrue(m.getString("mediaUrl").startsWith(cloud.base()));
        // Downloading mediaUrl from the stub must give back exactly the uploaded bytes.
        try (InputStream in = new URL(m.getString("mediaUrl")).openStream()) { assertArrayEquals(bytes, in.readAllBytes()); }
        assertTrue(Robo.shows(chat, "Tap to open"));

        // A camera photo: permission, a MediaStore entry for the camera to fill, then the upload.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Robo.click(chat, "＋");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera intent carries the output URI the screen created; the test plays the camera
        // by registering four bytes for that URI and returning RESULT_OK with no data.
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(chat.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2}));
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
        // Sending with no text still uploads the pending photo, and the stored link serves all
        // four bytes.
        Robo.click(chat, "➤");
        Robo.waitFor(() -> messages(chat).size() == 2);
        try (InputStream in = new URL(messages(chat).get(1).getString("mediaUrl")).openStream()) { assertEquals(4, in.readAllBytes().length); }
    }
}
