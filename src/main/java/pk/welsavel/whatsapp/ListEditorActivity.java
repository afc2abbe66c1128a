/*
 * Builds a member list and either saves it through Store as a broadcast list or creates a shared
 * group chat in Firestore. Members arrive from a contact picker, whose result replaces the list,
 * or from a CSV document or pasted text, which are merged with a per-phone duplicate check; the
 * rows are rebuilt after every change. The "mode" extra set to "group" selects group mode, and a
 * "listId" extra loads a saved list to edit. Group creation asks Directory which phones belong to
 * registered users, writes a chat for them plus the current user, and offers the rest an invite
 * through BulkActivity.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** Create or edit a Saved List (broadcast) or a real WhatsApp-style Group. */
public class ListEditorActivity extends Activity {
  /**
   * Request codes that tell the two onActivityResult sources apart.
   */
  private static final int PICK = 71, CSV = 72;

  private FirebaseAuth auth;
  private FirebaseFirestore db;

  /**
   * Set once in onCreate; it picks the titles, the save label and which save path runs.
   */
  private boolean group;
  private Store.SavedList editing;          // null when creating
  /**
   * Working copy: an edited list's people change only when save runs.
   */
  private final ArrayList<Store.Person> members = new ArrayList<>();

  private EditText nameInput;
  private LinearLayout memberBox;
  private TextView countLabel, saveButton;

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    auth = FirebaseAuth.getInstance();
    db = FirebaseFirestore.getInstance();
    group = "group".equals(getIntent().getStringExtra("mode"));
    String editId = getIntent().getStringExtra("listId");
    if (editId != null) {
      // An unknown id leaves editing null, so the screen then creates a new list instead.
      editing = Store.find(this, editId);
      if (editing != null) members.addAll(editing.people);     // the saved members
    }
    build();
    renderMembers();
  }

  private void build() {
    LinearLayout root = Ui.vertical(this);
    root.setBackgroundColor(Color.WHITE);

    LinearLayout header = Ui.appBar(this,
      group ? "New group" : (editing == null ? "New broadcast list" : "Edit broadcast list"),
      group ? "Everyone in the group sees all messages" : "Each person gets your message separately",
      this::finish);
    root.addView(header);

    ScrollView scroll = new ScrollView(this);
    LinearLayout body = Ui.vertical(this);
    body.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 12));
    scroll.addView(body);
    // Zero height with weight 1 lets the scroll area take all the space between the app bar and
    // the save bar.
    root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

    // Name
    body.addView(Ui.text(this, group ? "Group name" : "List name", 13, Ui.TEXT_2, true));
    nameInput = Ui.input(this, group ? "e.g. DHA Phase 6 Buyers" : "e.g. Plot Investors");
    nameInput.setSingleLine(true);
    if (editing != null) nameInput.setText(editing.name);
    body.addView(nameInput, Ui.lp(this, MATCH_PARENT, WRAP_CONTENT, 0, 4, 0, 14));

    // Add members by ANY method
    body.addView(Ui.text(this, "Add people", 13, Ui.TEXT_2, true));
    LinearLayout row = Ui.horizontal(this);
    TextView contacts = Ui.button(this, "📱 Contacts", false);
    TextView csv = Ui.button(this, "📄 CSV", false);
    TextView paste = Ui.button(this, "✍ Paste", false);
    contacts.setOnClickListener(v -> pickContacts());
    csv.setOnClickListener(v -> pickCsv());
    paste.setOnClickListener(v -> pasteNumbers());
    // Zero width and equal weights split the row evenly among the three buttons; the weight is set
    // after addView has attached the params.
    row.addView(contacts, Ui.lp(this, 0, 46, 0, 4, 4, 4)); ((LinearLayout.LayoutParams) contacts.getLayoutParams()).weight = 1;
    row.addView(csv, Ui.lp(this, 0, 46, 4, 4, 4, 4)); ((LinearLayout.LayoutParams) csv.getLayoutParams()).weight = 1;
    row.addView(paste, Ui.lp(this, 0, 46, 4, 4, 0, 4)); ((LinearLayout.LayoutParams) paste.getLayoutParams()).weight = 1;
    body.addView(row);

    // Count + member list
    countLabel = Ui.text(this, "", 14, Ui.GREEN_DARK, true);
    countLabel.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 4));
    body.addView(countLabel);

    memberBox = Ui.vertical(this);
    body.addView(memberBox);

    // Save bar
    LinearLayout bar = Ui.horizontal(this);
    bar.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8));
    saveButton = Ui.button(this, group ? "Create group" : "Save list", true);
    saveButton.setOnClickListener(v -> save());
    bar.addView(saveButton, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 50)));
    root.addView(bar);

    setContentView(root);
    Ui.fitSystemBars(root, header, bar, 8);
  }

  /**
   * Clears and rebuilds every row. Rows stop at 200, so 250 members show 200 rows followed by "…
   * and 50 more".
   */
  private void renderMembers() {
    memberBox.removeAllViews();
    countLabel.setText(members.isEmpty() ? "No people added yet" : members.size() + " people");
    int shown = 0;
    // Loops over a snapshot copy, so removals made from row handlers never touch the list being
    // walked.
    for (final Store.Person p : new ArrayList<>(members)) {
      // The count rises before the check, so the 201st member is the one that triggers the summary
      // line.
      if (++shown > 200) {
        memberBox.addView(Ui.text(this, "… and " + (members.size() - 200) + " more", 13, Ui.TEXT_2, false));
        break;
      }
      LinearLayout line = Ui.horizontal(this);
      line.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 6));
      line.addView(Ui.avatar(this, p.name, 38));
      LinearLayout col = Ui.vertical(this);
      col.setPadding(Ui.dp(this, 12), 0, 0, 0);
      col.addView(Ui.text(this, p.name, 15, Ui.TEXT, false));
      col.addView(Ui.text(this, "+" + p.phone, 12, Ui.TEXT_2, false));
      line.addView(col, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
      TextView x = Ui.text(this, "✕", 18, Ui.TEXT_2, true);
      x.setGravity(Gravity.CENTER);
      // Removes this Person from members, then rebuilds the whole list to update rows and count.
      x.setOnClickListener(v -> { members.remove(p); renderMembers(); });
      line.addView(x, new LinearLayout.LayoutParams(Ui.dp(this, 40), Ui.dp(this, 40)));
      memberBox.addView(line);
    }
  }

  /**
   * Adds only phones Store.has does not already find in members, and the toast counts just those:
   * 10 members plus 5 incoming with 2 repeats reports "3 people added."
   */
  private void addAll(ArrayList<Store.Person> more) {
    int before = members.size();
    for (Store.Person p : more) if (!Store.has(members, p.phone)) members.add(p);
    Ui.toast(this, (members.size() - before) + " people added.");
    renderMembers();
  }

  private void pickContacts() {
    Intent i = new Intent(this, PickContactsActivity.class);
    i.putExtra("title", "Add people");
    // The current members are sent as the preselection, since the picker's result replaces the
    // whole list.
    i.putStringArrayListExtra("selected", Store.pack(members));
    startActivityForResult(i, PICK);
  }

  private void pickCsv() {
    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    i.addCategory(Intent.CATEGORY_OPENABLE);
    // Accepts any text MIME type, because CSV files are labelled with different text subtypes.
    i.setType("text/*");
    startActivityForResult(i, CSV);
  }

  private void pasteNumbers() {
    final EditText box = Ui.input(this, "Ali, 03001234567\nSara, 03331234567");
    box.setMinLines(5);
    box.setGravity(Gravity.TOP);
    new AlertDialog.Builder(this).setTitle("Paste numbers (one per line)").setView(box)
      .setPositiveButton("Add", (d, w) -> {
        ArrayList<Store.Person> got = Store.readPasted(box.getText().toString());
        if (got.isEmpty()) Ui.toast(this, "No valid numbers found.");
        else addAll(got);
      })
      .setNegativeButton("Cancel", null).show();
  }

  @Override protected void onActivityResult(int code, int res, Intent data) {
    super.onActivityResult(code, res, data);
    // A cancelled pick or an empty result leaves members unchanged.
    if (res != RESULT_OK || data == null) return;
    if (code == PICK) {
      // Replaces rather than merges, relying on the picker having been seeded with the current
      // members.
      members.clear();
      members.addAll(Store.unpack(data.getStringArrayListExtra("people")));
      renderMembers();
    } else if (code == CSV && data.getData() != null) {
      ArrayList<Store.Person> got = Store.readCsv(this, data.getData());
      if (got.isEmpty()) Ui.toast(this, "CSV needs Name and Phone columns.");
      else addAll(got);
    }
  }

  private void save() {
    String name = nameInput.getText().toString().trim();
    // A name that is blank after trimming, or an empty member list, stops the save before anything
    // is written.
    if (name.isEmpty()) { Ui.toast(this, "Please type a name."); return; }
    if (members.isEmpty()) { Ui.toast(this, "Add at least one person."); return; }

    if (!group) {
      // Saved broadcast list: keep EVERY member exactly as saved
      Store.SavedList list = editing != null ? editing : new Store.SavedList();
      if (list.id == null) list.id = Store.newId();
      list.name = name;
      // People are replaced wholesale, so removals made on this screen take effect.
      list.people.clear();
      list.people.addAll(members);
      Store.save(this, list);
      Ui.toast(this, "Broadcast list saved.");
      finish();
      return;
    }

    // GROUP: a real shared chat that only holds people on WelsaVel
    createGroup(name);
  }

  private void createGroup(final String name) {
    saveButton.setText("Creating…");
    // Disabled so a second tap cannot start another lookup; it is re-enabled only where the screen
    // stays for another try (no registered users, or a failed write).
    saveButton.setEnabled(false);
    ArrayList<String> phones = new ArrayList<>();
    for (Store.Person p : members) phones.add(p.phone);

    // found maps each registered phone to its uid; members are matched to it by phone alone.
    Directory.registered(db, phones, auth.getUid(), found -> {
      // Who from your chosen members is NOT on WelsaVel?
      final ArrayList<Store.Person> missing = new ArrayList<>();
      for (Store.Person p : members) if (!found.containsKey(p.phone)) missing.add(p);

      // When nobody is registered, no chat is written; the user only gets the invite offer.
      if (found.isEmpty()) {
        saveButton.setText("Create group");
        saveButton.setEnabled(true);
        offerInvite(missing,
          "None of these people use WelsaVel yet. Send them an invite on WhatsApp first, then create the group.",
          null);
        return;
      }

      final ArrayList<String> uids = new ArrayList<>(found.values());
      // The creator is appended after the looked-up uids and is also stored as admin.
      uids.add(auth.getUid());                 // yourself, as admin
      long now = System.currentTimeMillis();
      Map<String, Object> chat = new HashMap<>();
      chat.put("type", "group");
      chat.put("name", name);
      chat.put("members", uids);
      chat.put("admin", auth.getUid());
      chat.put("lastMessage", "Group created");
      chat.put("updatedAt", now);

      // The id is generated locally first, so the chat can be opened with it once the write
      // succeeds.
      final String id = db.collection("chats").document().getId();
      db.collection("chats").document(id).set(chat).addOnSuccessListener(unused -> {
        Intent open = new Intent(this, ChatActivity.class)
          .putExtra("chatId", id).putExtra("name", name).putExtra("group", true)
          .putExtra("subtitle", uids.size() + " members");
        if (missing.isEmpty()) {
          startActivity(open);
          finish();
        } else {
          offerInvite(missing,
            missing.size() + " people are not on WelsaVel yet, so they are not in the group. Invite them on WhatsApp?",
            open);
        }
      }).addOnFailureListener(e -> {
        saveButton.setText("Create group");
        saveButton.setEnabled(true);
        Ui.toast(this, "Group not created: " + e.getMessage());
      });
    });
  }

  /** Non-users get an invite sent over WhatsApp. */
  private void offerInvite(final ArrayList<Store.Person> people, String message, final Intent thenOpen) {
    new AlertDialog.Builder(this)
      .setTitle("Invite on WhatsApp").setMessage(message)
      .setPositiveButton("Invite", (d, w) -> {
        Intent bulk = new Intent(this, BulkActivity.class);
        bulk.putStringArrayListExtra("people", Store.pack(people));
        bulk.putExtra("message", "Assalam o Alaikum {name}, I am using WelsaVel to share "
          + "updates. Please install WelsaVel by Sample Labs from Google Play so I can add you.");
        startActivity(bulk);
        if (thenOpen != null) startActivity(thenOpen);
        finish();
      })
      .setNegativeButton(thenOpen != null ? "Skip" : "Cancel", (d, w) -> {
        if (thenOpen != null) { startActivity(thenOpen); finish(); }
      })
      .setCancelable(false).show();
  }
}
