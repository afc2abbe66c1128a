/*
 * Screen for one saved broadcast list, found by the "listId" intent extra. `onCreate` builds the
 * fixed layout once. `render`, run from each `onResume`, reloads the header and up to 100 member
 * rows, so edits made in ListEditorActivity show up on return, and a list deleted elsewhere closes
 * the screen. `send` looks the list's phones up through Directory. For people found there,
 * `deliverInApp` writes a personalised Firestore message. Everyone else goes to BulkActivity,
 * together with the raw text.
 */
package pk.welsavel.whatsapp;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A named list of people who are messaged one by one. Each gets the message separately, so
 * nobody sees who else got it.
 */
public class BroadcastActivity extends Activity {
    private FirebaseAuth auth;
    private FirebaseFirestore db;
    /**
     * Reloaded from Store on every resume. `listId` is the stable key used for lookups, edits and
     * deletion.
     */
    private Store.SavedList list;
    private String listId;
    private TextView title;
    private TextView subtitle;
    private LinearLayout members;
    private EditText input;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        auth = FirebaseAuth.getInstance();
        db = FirebaseFirestore.getInstance();
        listId = getIntent().getStringExtra("listId");
        list = Store.find(this, listId);
        // Finishing before `build` lets `build` and `render` assume `list` is non-null.
        if (list == null) {
            finish();
            return;
        }
        // Only the static layout is built here. `onResume` always follows `onCreate`, so `render`
        // fills in the content on first display too.
        build();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading picks up name or member changes made in the editor, and a deleted list closes
        // this screen.
        list = Store.find(this, listId);
        if (list == null) {
            finish();
            return;
        }
        render();
    }

    private void build() {
        LinearLayout root = Ui.vertical(this);
        root.setBackgroundColor(Ui.CHAT_BG);

        LinearLayout bar = Ui.horizontal(this);
        bar.setBackgroundColor(Ui.GREEN_DARK);
        bar.setPadding(Ui.dp(this, 4), Ui.dp(this, 6), Ui.dp(this, 8), Ui.dp(this, 6));
        TextView back = Ui.text(this, "\u2190", 24, Color.WHITE, true);
        back.setGravity(Gravity.CENTER);
        back.setOnClickListener(v -> finish());
        bar.addView(back, new LinearLayout.LayoutParams(Ui.dp(this, 40), Ui.dp(this, 44)));
        TextView icon = Ui.text(this, "\uD83D\uDCE2", 18, Color.WHITE, false);
        icon.setGravity(Gravity.CENTER);
        icon.setBackground(Ui.circle(0xFF128C7E));
        bar.addView(icon, new LinearLayout.LayoutParams(Ui.dp(this, 40), Ui.dp(this, 40)));
        LinearLayout titles = Ui.vertical(this);
        titles.setPadding(Ui.dp(this, 10), 0, 0, 0);
        title = Ui.text(this, list.name, 17, Color.WHITE, true);
        titles.addView(title);
        subtitle = Ui.text(this, "", 12, 0xFFCDEBE3, false);
        titles.addView(subtitle);
        bar.addView(titles, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView edit = Ui.text(this, "Edit", 14, Color.WHITE, true);
        edit.setPadding(Ui.dp(this, 10), Ui.dp(this, 8), Ui.dp(this, 10), Ui.dp(this, 8));
        // The editor opens in broadcast mode for this list, and its changes appear through
        // `onResume` when it closes.
        edit.setOnClickListener(v -> startActivity(new Intent(this, ListEditorActivity.class)
                .putExtra("mode", "broadcast").putExtra("listId", listId)));
        bar.addView(edit);
        TextView del = Ui.text(this, "Delete", 14, Color.WHITE, true);
        del.setPadding(Ui.dp(this, 10), Ui.dp(this, 8), Ui.dp(this, 6), Ui.dp(this, 8));
        del.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle("Delete this list?").setMessage("Only the list is deleted, not your contacts.")
                .setPositiveButton("Delete", (d, w) -> {
                    // Only the Store entry is removed, and the screen closes because the list no
                    // longer exists.
                    Store.delete(this, listId);
                    finish();
                })
                .setNegativeButton("Cancel", null).show());
        bar.addView(del);
        root.addView(bar);

        ScrollView scroll = new ScrollView(this);
        members = Ui.vertical(this);
        members.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        scroll.addView(members);
        // The weight of 1 with a height of 0 makes the member list take the space that is left,
        // which keeps the composer pinned to the bottom.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        LinearLayout composer = Ui.horizontal(this);
        composer.setPadding(Ui.dp(this, 8), Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 6));
        input = new EditText(this);
        input.setHint("Type a message for everyone in this list");
        input.setTextSize(16);
        input.setMaxLines(5);
        input.setBackground(Ui.shape(this, Color.WHITE, 24));
        input.setPadding(Ui.dp(this, 16), Ui.dp(this, 10), Ui.dp(this, 16), Ui.dp(this, 10));
        composer.addView(input, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView send = Ui.text(this, "\u27A4", 20, Color.WHITE, true);
        send.setGravity(Gravity.CENTER);
        send.setBackground(Ui.circle(Ui.GREEN_DARK));
        send.setOnClickListener(v -> send());
        composer.addView(send, Ui.lp(this, 46, 46, 6, 0, 0, 0));
        root.addView(composer);

        setContentView(root);
        Ui.fitSystemBars(root, bar, composer, 6);
    }

    private void render() {
        // The count is the whole list, not just the rows rendered below. The name may have been
        // edited meanwhile.
        title.setText(list.name);
        subtitle.setText(list.people.size() + " recipients  \u2022  tip: use {name} to add each person's name");
        // Clearing first keeps repeated resumes from stacking duplicate rows.
        members.removeAllViews();
        TextView hint = Ui.text(this, "This message is sent to each person separately. Nobody sees the other recipients.", 13, Ui.TEXT_2, false);
        hint.setBackground(Ui.shape(this, 0xFFFFF4C2, 10));
        hint.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8));
        members.addView(hint, Ui.lp(this, MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, 8));
        int n = 0;
        for (Store.Person p : list.people) {
            n++;
            // Example: with 150 people, rows 1 to 100 are drawn. At n = 101 the line "… and 50
            // more" is added and the loop stops.
            if (n > 100) {
                members.addView(Ui.text(this, "\u2026 and " + (list.people.size() - 100) + " more", 13, Ui.TEXT_2, false));
                break;
            }
            LinearLayout row = Ui.horizontal(this);
            row.setBackground(Ui.shape(this, Color.WHITE, 10));
            row.setPadding(Ui.dp(this, 10), Ui.dp(this, 6), Ui.dp(this, 10), Ui.dp(this, 6));
            row.addView(Ui.avatar(this, p.name, 36));
            LinearLayout col = Ui.vertical(this);
            col.setPadding(Ui.dp(this, 10), 0, 0, 0);
            col.addView(Ui.text(this, p.name, 15, Ui.TEXT, false));
            // The stored phone is shown with a "+" in front of it.
            col.addView(Ui.text(this, "+" + p.phone, 12, Ui.TEXT_2, false));
            row.addView(col);
            members.addView(row, Ui.lp(this, MATCH_PARENT, WRAP_CONTENT, 0, 2, 0, 2));
        }
    }

    private void send() {
        String text = input.getText().toString().trim();
        // Blank or whitespace-only input is refused, and the trimmed text is what gets sent.
        if (text.isEmpty()) {
            Ui.toast(this, "Type a message first.");
            return;
        }
        ArrayList<String> phones = new ArrayList<>();
        // Every phone in the list is checked, not just the 100 drawn rows.
        for (Store.Person p : list.people) phones.add(p.phone);
        Ui.toast(this, "Checking who has WelsaVel\u2026");
        // `found` is keyed by phone. Its values are passed to `Directory.chatId` as the other
        // person's user ID.
        Directory.registered(db, phones, auth.getUid(), found -> {
            ArrayList<Store.Person> inApp = new ArrayList<>();
            ArrayList<Store.Person> viaWhatsApp = new ArrayList<>();
            for (Store.Person p : list.people) {
                // Each person lands in exactly one group, so the two counts add up to the list
                // size.
                if (found.containsKey(p.phone)) inApp.add(p);
                else viaWhatsApp.add(p);
            }
            // Example: 3 of 10 found gives "3 people on WelsaVel will get it instantly." and "7
            // people will be sent through WhatsApp (you press Send for each)."
            String summary = inApp.size() + " people on WelsaVel will get it instantly.\n"
                    + viaWhatsApp.size() + (viaWhatsApp.isEmpty() ? " people will be sent through WhatsApp."
                    : " people will be sent through WhatsApp (you press Send for each).");
            new AlertDialog.Builder(this)
                    .setTitle("Send to " + list.people.size() + " people")
                    .setMessage(summary)
                    .setPositiveButton("Send", (d, w) -> {
                        // In-app delivery only starts its writes here, and the box is cleared at
                        // once. If any write fails, the `counted` callback later puts the text
                        // back.
                        deliverInApp(text, inApp, found);
                        input.setText("");
                        if (!viaWhatsApp.isEmpty()) {
                            Intent bulk = new Intent(this, BulkActivity.class);
                            // BulkActivity gets the people packed by Store and the unpersonalised
                            // text.
                            bulk.putStringArrayListExtra("people", Store.pack(viaWhatsApp));
                            bulk.putExtra("message", text);
                            startActivity(bulk);
                        }
                    })
                    .setNegativeButton("Cancel", null).show();
        });
    }

    /** Writes the personalised message into each recipient's chat and updates the chat summary. */
    private void deliverInApp(String text, ArrayList<Store.Person> people, Map<String, String> found) {
        // Returning early on an empty list keeps `counted` from waiting on writes that would never
        // run.
        if (people.isEmpty()) return;
        String me = auth.getUid();
        // The counter sits in an array because the lambdas need an effectively final variable:
        // done[0] counts people whose writes ended, successful or not, and done[1] those that
        // failed. Once all have ended a toast tells the result, and after a failure the text goes
        // back into the box.
        final int[] done = {0, 0};
        // Example with 4 people, one of whom fails: after the fourth write ends `done` is {4, 1},
        // so the text returns to the box and the toast reads "Not delivered to 1 of 4 WelsaVel
        // users."
        Runnable counted = () -> {
            if (++done[0] < people.size()) return;
            if (done[1] == 0) Ui.toast(this, "Delivered to " + people.size() + " WelsaVel users.");
            else {
                input.setText(text);
                Ui.toast(this, "Not delivered to " + done[1] + " of " + people.size() + " WelsaVel users.");
            }
        };
        for (Store.Person p : people) {
            String other = found.get(p.phone);
            // The chat ID comes from both user IDs through `Directory.chatId`.
            String chatId = Directory.chatId(me, other);
            // Only "{name}" and "{Name}" are replaced with this person's name. Any other braces
            // stay as typed.
            String personal = text
                    .replace("{name}", p.name)
                    .replace("{Name}", p.name);
            // The same timestamp is used for the chat's `updatedAt` and the message's `createdAt`.
            long now = System.currentTimeMillis();
            ArrayList<String> ids = new ArrayList<>();
            ids.add(me);
            ids.add(other);
            Map<String, Object> chat = new HashMap<>();
            chat.put("members", ids);
            chat.put("lastMessage", personal);
            chat.put("updatedAt", now);
            // The merge keeps any other fields already on the chat document. The message is added
            // only after this write succeeds, so a failed write here skips the message and counts
            // as one failure.
            db.collection("chats").document(chatId).set(chat, SetOptions.merge())
                    .addOnSuccessListener(o -> {
                        Map<String, Object> m = new HashMap<>();
                        m.put("text", personal);
                        m.put("senderId", me);
                        m.put("receiverId", other);
                        m.put("createdAt", now);
                        m.put("read", false);
                        db.collection("chats").document(chatId).collection("messages").add(m)
                                .addOnCompleteListener(t -> {
                                    // Each person ends exactly once, either here or in the failure
                                    // listener below, so `done[0]` reaches the list size exactly
                                    // once.
                                    if (!t.isSuccessful()) done[1]++;
                                    counted.run();
                                });
                    })
                    .addOnFailureListener(e -> {
                        done[1]++;
                        counted.run();
                    });
        }
    }
}
