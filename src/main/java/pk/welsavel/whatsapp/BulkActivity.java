/*
 * Runs a three-step bulk messaging wizard. Step 1 chooses recipients from saved lists, phone
 * contacts, a CSV file or pasted lines. Step 2 writes a message with optional photos. Step 3 opens
 * WhatsApp once per person with that person's personalized text ready to send. The step field
 * picks which screen render rebuilds into the shared body and bottom containers, and each click
 * handler changes the activity's fields and calls render again. Sending is a handoff loop:
 * openWhatsAppFlow launches WhatsApp and records the launched index, and onResume marks that
 * person sent when the user returns, then advances.
 */
package pk.welsavel.whatsapp;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class BulkActivity extends Activity {
    /**
     * Request codes only need to differ from each other so onActivityResult can tell which picker
     * returned.
     */
    private static final int PICK_PEOPLE = 81;
    private static final int PICK_CSV = 82;
    private static final int PICK_PICS = 83;
    /**
     * Mid-campaign ad cadence: onResume offers an ad whenever the sent count reaches a multiple of
     * this, e.g. after the 2nd and 4th sends.
     */
    private static final int AD_EVERY_N_SENT = 2;
    /**
     * Each row is a chip label and the message body it loads into the editor; the bodies use the
     * {name} placeholder that personalize fills per person.
     */
    private static final String[][] TEMPLATES = {
            {"🏡 New listing", "Assalam o Alaikum {name}! Hamare paas ek nayi property available hai.\n📍 Location: \n📐 Size: \n💰 Price: \nDetails ya site visit ke liye reply karein. Shukriya!"},
            {"💰 Price update", "Assalam o Alaikum {name}, aap ki dilchaspi wali property ki qeemat mein update aaya hai. Naye rates ke liye humein reply karein."},
            {"🚗 Site visit", "Assalam o Alaikum {name}, is hafte hum site visit arrange kar rahe hain. Agar aap aana chahein to apna pasandeeda time bata dein."},
            {"📞 Follow-up", "Assalam o Alaikum {name}, umeed hai aap khairiyat se hon. Aap ne property ke baare mein poocha tha, kya aap abhi bhi interested hain?"},
            {"🧾 Installment reminder", "Assalam o Alaikum {name}, yeh aap ki installment ki dostana yaad dehani hai. Kisi bhi masle ke liye humse rabta karein."},
    };

    /**
     * People picked in step 1; they can be edited freely until a campaign starts, which copies
     * them into campaign.
     */
    private final ArrayList<Store.Person> recipients = new ArrayList<Store.Person>();
    /**
     * Image URIs picked in step 2; when this is non-empty, sending switches from the text link to
     * a share intent.
     */
    private final ArrayList<Uri> pictures = new ArrayList<Uri>();
    /**
     * Snapshot of recipients taken by startCampaign; index walks through it.
     */
    private final ArrayList<Store.Person> campaign = new ArrayList<Store.Person>();
    /**
     * Parallel to campaign, one entry per person: 0 pending, 1 sent, 2 skipped. It lets Previous
     * undo the right counter and keeps a person from being counted twice.
     */
    private final ArrayList<Integer> results = new ArrayList<Integer>();
    private LinearLayout root, body, bottom, stepRow;
    private ScrollView scroll;
    private EditText messageInput;
    /**
     * 1 is who, 2 is message, 3 is send; render chooses the screen from this.
     */
    private int step = 1;
    /**
     * index is the current position in campaign; sent and skipped are the running totals shown on
     * the send screen.
     */
    private int index = 0, sent = 0, skipped = 0;
    /**
     * Index that was handed to WhatsApp, or -1; onResume only advances when it still equals index.
     */
    private int launchedIndex = -1;
    /**
     * True between a successful launch and the return to this activity; Skip, Previous and a
     * second launch are ignored meanwhile.
     */
    private boolean waitingForWhatsApp = false;
    /**
     * Keeps the end-of-campaign ad to one offer per campaign, since the done screen can be
     * rendered again after Previous then Skip; startCampaign resets it.
     */
    private boolean finishedAdShown = false;
    private boolean free;
    private String message = "";
    private boolean business = false;
    /**
     * Persisted in shared preferences; true means the caption goes to the clipboard instead of the
     * share intent's text.
     */
    private boolean copyPasteCaption = true;
    /**
     * Must be ticked in step 2 before startCampaign will proceed.
     */
    private boolean consent = false;
    private Ads ads;

    /**
     * Reads the licence, the caller's extras and the caption preference, then builds the frame
     * once and renders the starting step.
     */
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The trial flag from the licence status is passed to every ad call in this activity.
        free = new LicenseManager(this).status().trial;
        ads = new Ads(this);
        ads.preload(free);
        // Callers can preload recipients as a packed string list under "people", and a message
        // under "message".
        recipients.addAll(Store.unpack(getIntent().getStringArrayListExtra("people")));
        String given = getIntent().getStringExtra("message");
        if (given != null) message = given;
        // Opens straight on the message step when the caller supplied both people and text.
        if (!recipients.isEmpty() && !message.isEmpty()) step = 2;
        copyPasteCaption = getSharedPreferences("welsavel_ui", MODE_PRIVATE).getBoolean("copy_paste_caption", true);
        buildFrame();
        render();
    }

    private int dp(int value) { return Ui.dp(this, value); }

    /**
     * Builds the fixed frame once: app bar, step indicator row, a scrolling body, an optional ad
     * banner and a bottom button bar. render later only empties and refills stepRow, body and
     * bottom.
     */
    private void buildFrame() {
        root = Ui.vertical(this);
        root.setBackgroundColor(Color.WHITE);
        LinearLayout bar = Ui.appBar(this, "Send to WhatsApp", "", this::onBack);
        root.addView(bar);

        stepRow = Ui.horizontal(this);
        stepRow.setBackgroundColor(Ui.CARD);
        stepRow.setPadding(dp(8), dp(8), dp(8), dp(8));
        root.addView(stepRow);

        scroll = new ScrollView(this);
        body = Ui.vertical(this);
        body.setPadding(dp(16), dp(14), dp(16), dp(14));
        scroll.addView(body);
        // Height 0 with weight 1 makes the scroll area take whatever height the bars and banner
        // leave.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        View adArea = ads.banner(free);
        // When ads.banner returns null, no banner slot is added.
        if (adArea != null) root.addView(adArea, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        bottom = Ui.horizontal(this);
        bottom.setBackgroundColor(Color.WHITE);
        bottom.setPadding(dp(12), dp(8), dp(12), dp(8));
        root.addView(bottom);
        setContentView(root);
        Ui.fitSystemBars(root, bar, bottom, 8);
    }

    /**
     * Back from step 2 keeps the typed text before returning to step 1; from step 3 it asks before
     * abandoning the campaign; otherwise it closes the activity.
     */
    private void onBack() {
        if (step == 2) { saveMessage(); step = 1; render(); }
        else if (step == 3) confirmStop();
        else finish();
    }
    @Override public void onBackPressed() { onBack(); }

    /**
     * Redraws everything that depends on state. Completed steps show a tick, the current one is
     * highlighted and later ones are grey; e.g. at step 2, marker 1 shows ✓, marker 2 shows a
     * highlighted 2, and marker 3 stays grey.
     */
    private void render() {
        stepRow.removeAllViews();
        String[] names = {"Who", "Message", "Send"};
        for (int i = 0; i < 3; i++) {
            boolean active = step == i + 1, done = step > i + 1;
            TextView dot = Ui.text(this, done ? "✓" : String.valueOf(i + 1), 13, (active||done) ? Color.WHITE : Ui.TEXT_2, true);
            dot.setGravity(Gravity.CENTER);
            dot.setBackground(Ui.circle(active || done ? Ui.GREEN_DARK : Color.parseColor("#D1D7DB")));
            stepRow.addView(dot, new LinearLayout.LayoutParams(dp(24), dp(24)));
            TextView label = Ui.text(this, names[i], 13, active ? Ui.GREEN_DARK : Ui.TEXT_2, active);
            label.setPadding(dp(6), 0, dp(12), 0);
            stepRow.addView(label, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        }
        body.removeAllViews();
        bottom.removeAllViews();
        if (step == 1) showWho();
        else if (step == 2) showMessage();
        else showSend();
        // Each rebuild starts scrolled to the top of the new content.
        scroll.scrollTo(0, 0);
    }

    // ---------------- Step 1: who ----------------
    private void showWho() {
        // Step 1 screen: four ways of adding people, the current selection with remove buttons,
        // and Next.
        body.addView(Ui.text(this, "Who do you want to message?", 20, Ui.TEXT, true));
        body.addView(Ui.text(this, "Pick one or more ways. You can mix them.", 13, Ui.TEXT_2, false), Ui.lp(this, MATCH_PARENT, WRAP_CONTENT, 0, 2, 0, 10));

        body.addView(optionCard("📢", "My broadcast lists", "Use a list you saved before", this::chooseList));
        body.addView(optionCard("📱", "Phone contacts", "Search and tick the people", () -> {
            Intent i = new Intent(this, PickContactsActivity.class);
            i.putStringArrayListExtra("selected", Store.pack(recipients));
            startActivityForResult(i, PICK_PEOPLE);
        }));
        body.addView(optionCard("📄", "CSV file", "Columns: Name, Phone", () -> {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT); i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("text/*"); startActivityForResult(i, PICK_CSV);
        }));
        body.addView(optionCard("✍", "Paste numbers", "One per line, like: Ali, 03001234567", this::pasteNumbers));

        LinearLayout head = Ui.horizontal(this);
        head.setPadding(0, dp(16), 0, dp(4));
        head.addView(Ui.text(this, recipients.isEmpty() ? "No one selected yet" : recipients.size() + " people selected", 16, Ui.GREEN_DARK, true), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        if (!recipients.isEmpty()) {
            TextView clear = Ui.text(this, "Clear all", 14, Ui.RED, true);
            clear.setOnClickListener(v -> { recipients.clear(); render(); });
            head.addView(clear);
        }
        body.addView(head);

        // Only the first 25 people get rows; with 30 selected, 25 rows appear and the line after
        // the loop reads "… and 5 more".
        int shown = 0;
        for (Store.Person person : new ArrayList<Store.Person>(recipients)) {
            if (++shown > 25) break;
            LinearLayout row = Ui.horizontal(this);
            row.setPadding(0, dp(4), 0, dp(4));
            row.addView(Ui.avatar(this, person.name, 34));
            LinearLayout col = Ui.vertical(this);
            col.setPadding(dp(10), 0, 0, 0);
            col.addView(Ui.text(this, person.name, 15, Ui.TEXT, false));
            col.addView(Ui.text(this, "+" + person.phone, 12, Ui.TEXT_2, false));
            row.addView(col, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            TextView x = Ui.text(this, "✕", 17, Ui.TEXT_2, true);
            x.setGravity(Gravity.CENTER);
            // Removes this exact object and re-renders so the count, the rows and the overflow
            // line update together.
            x.setOnClickListener(v -> { recipients.remove(person); render(); });
            row.addView(x, new LinearLayout.LayoutParams(dp(38), dp(38)));
            body.addView(row);
        }
        if (recipients.size() > 25) body.addView(Ui.text(this, "… and " + (recipients.size()-25) + " more", 13, Ui.TEXT_2, false));

        TextView next = Ui.button(this, "Next: write message  →", true);
        next.setOnClickListener(v -> {
            // Next refuses to leave step 1 with nobody selected.
            if (recipients.isEmpty()) { Ui.toast(this, "Choose at least one person."); return; }
            step = 2; render();
        });
        bottom.addView(next, new LinearLayout.LayoutParams(MATCH_PARENT, dp(50)));
    }

    /**
     * Builds one tappable card with an emoji in a tinted circle, a title and help text, and a
     * chevron; a tap anywhere on the row runs the given action.
     */
    private View optionCard(String emoji, String title, String help, Runnable action) {
        LinearLayout row = Ui.horizontal(this);
        row.setBackground(Ui.outline(this, Color.WHITE, Ui.LINE, 12));
        row.setPadding(dp(12), dp(10), dp(12), dp(10));
        TextView icon = Ui.text(this, emoji, 20, Ui.TEXT, false);
        icon.setGravity(Gravity.CENTER);
        icon.setBackground(Ui.circle(Ui.GREEN_SOFT));
        row.addView(icon, new LinearLayout.LayoutParams(dp(44), dp(44)));
        LinearLayout col = Ui.vertical(this);
        col.setPadding(dp(12), 0, 0, 0);
        col.addView(Ui.text(this, title, 16, Ui.TEXT, true));
        col.addView(Ui.text(this, help, 12, Ui.TEXT_2, false));
        row.addView(col, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        row.addView(Ui.text(this, "›", 24, Ui.TEXT_2, false));
        row.setOnClickListener(v -> action.run());
        row.setLayoutParams(Ui.lp(this, MATCH_PARENT, WRAP_CONTENT, 0, 4, 0, 4));
        return row;
    }

    /**
     * Offers saved lists by name with their size, e.g. "Clients  (12)"; picking one merges its
     * people into recipients.
     */
    private void chooseList() {
        final ArrayList<Store.SavedList> all = Store.lists(this);
        if (all.isEmpty()) { Ui.toast(this, "No broadcast lists yet. Create one from the Broadcast tab."); return; }
        String[] names = new String[all.size()];
        for (int i = 0; i < names.length; i++) names[i] = all.get(i).name + "  (" + all.get(i).people.size() + ")";
        new AlertDialog.Builder(this).setTitle("Choose a list").setItems(names, (d, which) -> {
            // People whose phone Store.has already finds in recipients are skipped, so picking the
            // same list twice adds nobody new.
            for (Store.Person person : all.get(which).people) if (!Store.has(recipients, person.phone)) recipients.add(person);
            render();
        }).show();
    }

    /**
     * Parses free text through Store.readPasted and merges the result the same way as lists; an
     * empty parse shows a toast and still re-renders.
     */
    private void pasteNumbers() {
        final EditText box = Ui.input(this, "Ali, 03001234567\nSara, 03331234567");
        box.setMinLines(5); box.setGravity(Gravity.TOP);
        new AlertDialog.Builder(this).setTitle("Paste numbers").setView(box).setPositiveButton("Add", (d, w) -> {
            ArrayList<Store.Person> added = Store.readPasted(box.getText().toString());
            if (added.isEmpty()) Ui.toast(this, "No valid numbers found.");
            for (Store.Person person : added) if (!Store.has(recipients, person.phone)) recipients.add(person);
            render();
        }).setNegativeButton("Cancel", null).show();
    }

    // ---------------- Step 2: message ----------------
    private void showMessage() {
        body.addView(Ui.text(this, "Write your message", 20, Ui.TEXT, true));
        body.addView(Ui.text(this, "Tap a template or type your own. {name} becomes each person's name.", 13, Ui.TEXT_2, false), Ui.lp(this, MATCH_PARENT, WRAP_CONTENT, 0, 2, 0, 8));

        // Template chips scroll sideways; tapping one replaces the whole editor text and puts the
        // cursor at the end.
        HorizontalScrollView chips = new HorizontalScrollView(this);
        chips.setHorizontalScrollBarEnabled(false);
        LinearLayout chipRow = Ui.horizontal(this);
        for (String[] template : TEMPLATES) {
            TextView chip = Ui.text(this, template[0], 13, Ui.GREEN_DARK, true);
            chip.setBackground(Ui.outline(this, Ui.GREEN_SOFT, Color.parseColor("#9ED8A5"), 18));
            chip.setPadding(dp(14), dp(8), dp(14), dp(8));
            chip.setOnClickListener(v -> { messageInput.setText(template[1]); messageInput.setSelection(messageInput.getText().length()); });
            chipRow.addView(chip, Ui.lp(this, WRAP_CONTENT, WRAP_CONTENT, 0, 0, 8, 0));
        }
        chips.addView(chipRow);
        body.addView(chips);

        messageInput = Ui.input(this, "Hello {name}, ...");
        messageInput.setMinLines(6); messageInput.setGravity(Gravity.TOP); messageInput.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
        // The editor is recreated on every render, so its text is restored from message; handlers
        // that re-render call saveMessage first to keep what was typed.
        messageInput.setText(message);
        body.addView(messageInput, Ui.lp(this, MATCH_PARENT, WRAP_CONTENT, 0, 10, 0, 4));
        body.addView(Ui.text(this, "Urdu: switch your phone keyboard to Urdu with the globe key. It works automatically.", 11, Ui.TEXT_2, false));

        body.addView(Ui.text(this, "Photos (optional)", 14, Ui.TEXT, true), Ui.lp(this, MATCH_PARENT, WRAP_CONTENT, 0, 14, 0, 4));
        TextView addPics = Ui.button(this, pictures.isEmpty() ? "🖼  Add photos" : "🖼  Add more photos", false);
        addPics.setOnClickListener(v -> {
            // Saves before leaving for the picker, because onActivityResult re-renders and
            // rebuilds the editor from message.
            saveMessage();
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT); i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*"); i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true); startActivityForResult(i, PICK_PICS);
        });
        body.addView(addPics, new LinearLayout.LayoutParams(MATCH_PARENT, dp(44)));
        if (!pictures.isEmpty()) {
            HorizontalScrollView hs = new HorizontalScrollView(this);
            LinearLayout strip = Ui.horizontal(this);
            for (Uri uri : new ArrayList<Uri>(pictures)) {
                ImageView img = new ImageView(this);
                img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                img.setImageURI(uri);
                // Tapping a thumbnail removes that photo and redraws the strip.
                img.setOnClickListener(v -> { saveMessage(); pictures.remove(uri); render(); });
                strip.addView(img, Ui.lp(this, 72, 72, 0, 6, 6, 6));
            }
            hs.addView(strip); body.addView(hs);
            body.addView(Ui.text(this, pictures.size() + " photo(s). Tap a photo to remove it.", 11, Ui.TEXT_2, false));
            // The caption choice only appears when photos exist and is written to preferences at
            // once, so it carries over to the next launch.
            body.addView(toggleRow("Caption", "One caption (recommended)", "Auto caption", copyPasteCaption, on -> {
                copyPasteCaption = on;
                getSharedPreferences("welsavel_ui", MODE_PRIVATE).edit().putBoolean("copy_paste_caption", on).apply();
            }));
            body.addView(Ui.text(this, copyPasteCaption
                    ? "Your message is copied. Paste it once in WhatsApp's caption box, then press Send."
                    : "Caption is attached automatically but WhatsApp may repeat it on every photo.", 11, Ui.TEXT_2, false));
        }

        // The first button is plain WhatsApp, so choosing it (on is true) clears business and
        // choosing the second sets it.
        body.addView(toggleRow("Send using", "WhatsApp", "WhatsApp Business", !business, on -> business = !on));
        CheckBox box = new CheckBox(this);
        box.setText("I confirm every person agreed to receive my messages and has not asked me to stop.");
        box.setTextSize(12); box.setTextColor(Ui.TEXT); box.setChecked(consent);
        // The box is rebuilt from consent on each render, and this listener keeps the field in
        // step with the tick.
        box.setOnCheckedChangeListener((b, on) -> consent = on);
        body.addView(box, Ui.lp(this, MATCH_PARENT, WRAP_CONTENT, 0, 14, 0, 0));

        TextView back = Ui.button(this, "Back", false);
        back.setOnClickListener(v -> { saveMessage(); step = 1; render(); });
        bottom.addView(back, Ui.lp(this, 0, 50, 0, 0, 6, 0));
        ((LinearLayout.LayoutParams) back.getLayoutParams()).weight = 1;
        TextView go = Ui.button(this, "Start sending  →", true);
        go.setOnClickListener(v -> startCampaign());
        bottom.addView(go, Ui.lp(this, 0, 50, 6, 0, 0, 0));
        ((LinearLayout.LayoutParams) go.getLayoutParams()).weight = 2;
    }

    /**
     * Two-button choice with the selected side drawn as primary. Each tap saves the editor text,
     * reports true for the first button or false for the second, then re-renders so the highlight
     * moves.
     */
    private View toggleRow(String title, String first, String second, boolean firstSelected, Toggle onChange) {
        LinearLayout col = Ui.vertical(this);
        col.setPadding(0, dp(12), 0, 0);
        col.addView(Ui.text(this, title, 14, Ui.TEXT, true));
        LinearLayout row = Ui.horizontal(this);
        TextView a = Ui.button(this, first, firstSelected);
        TextView b = Ui.button(this, second, !firstSelected);
        a.setTextSize(13); b.setTextSize(13);
        a.setOnClickListener(v -> { saveMessage(); onChange.changed(true); render(); });
        b.setOnClickListener(v -> { saveMessage(); onChange.changed(false); render(); });
        row.addView(a, Ui.lp(this, 0, 42, 0, 4, 4, 4)); ((LinearLayout.LayoutParams) a.getLayoutParams()).weight = 1;
        row.addView(b, Ui.lp(this, 0, 42, 4, 4, 0, 4)); ((LinearLayout.LayoutParams) b.getLayoutParams()).weight = 1;
        col.addView(row);
        return col;
    }
    /**
     * Callback for toggleRow; first is true when the left option was chosen.
     */
    private interface Toggle { void changed(boolean first); }

    private void saveMessage() {
        // Only on step 2 is messageInput the editor currently shown; on other steps it may be a
        // view left from an earlier render, so it is not read.
        if (messageInput != null && step == 2) message = messageInput.getText().toString();
    }

    // ---------------- Step 3: sending ----------------
    private void startCampaign() {
        // Requires non-blank text and a ticked consent box. Copies recipients into campaign, fills
        // results with one 0 per person, resets counters and flags, renders the first person and
        // launches WhatsApp for them right away.
        saveMessage();
        if (message.trim().isEmpty()) { Ui.toast(this, "Type a message first."); return; }
        if (!consent) { Ui.toast(this, "Please tick the consent box."); return; }
        campaign.clear(); campaign.addAll(recipients);
        results.clear();
        for (int i = 0; i < campaign.size(); i++) results.add(0);
        index = 0; sent = 0; skipped = 0; waitingForWhatsApp = false; launchedIndex = -1; finishedAdShown = false;
        step = 3; render(); openWhatsAppFlow();
    }

    /**
     * Step 3 screen for the person at index; once index passes the end, it shows the summary
     * instead.
     */
    private void showSend() {
        if (index >= campaign.size()) { showDone(); return; }
        Store.Person person = campaign.get(index);
        String finalText = personalize(person);
        body.addView(Ui.text(this, "Person " + (index + 1) + " of " + campaign.size(), 14, Ui.TEXT_2, true));
        // "left" includes the current person: with 10 people at index 3, it reads 7 left.
        body.addView(Ui.text(this, sent + " sent  •  " + skipped + " skipped  •  " + (campaign.size() - index) + " left", 12, Ui.TEXT_2, false));
        ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // Max is the campaign size and progress is index, so the bar shows people already handled.
        bar.setMax(campaign.size()); bar.setProgress(index);
        body.addView(bar, Ui.lp(this, MATCH_PARENT, WRAP_CONTENT, 0, 6, 0, 10));

        LinearLayout who = Ui.horizontal(this);
        who.setBackground(Ui.shape(this, Ui.CARD, 14));
        who.setPadding(dp(14), dp(12), dp(14), dp(12));
        who.addView(Ui.avatar(this, person.name, 48));
        LinearLayout col = Ui.vertical(this); col.setPadding(dp(12), 0, 0, 0);
        col.addView(Ui.text(this, person.name, 18, Ui.TEXT, true));
        col.addView(Ui.text(this, "+" + person.phone, 14, Ui.TEXT_2, false));
        who.addView(col); body.addView(who);

        body.addView(Ui.text(this, "Message preview", 12, Ui.TEXT_2, true), Ui.lp(this, MATCH_PARENT, WRAP_CONTENT, 0, 14, 0, 4));
        TextView preview = Ui.text(this, finalText, 15, Ui.TEXT, false);
        preview.setBackground(Ui.shape(this, Ui.GREEN_SOFT, 12));
        preview.setPadding(dp(14), dp(10), dp(14), dp(10));
        body.addView(preview);

        body.addView(Ui.text(this, "WhatsApp opens with this message ready. Press Send there, then come back. WelsaVel moves to the next person by itself.", 12, Ui.TEXT_2, false), Ui.lp(this, MATCH_PARENT, WRAP_CONTENT, 0, 12, 0, 0));
        LinearLayout small = Ui.horizontal(this);
        TextView prev = Ui.button(this, "← Previous", false);
        prev.setOnClickListener(v -> previousRecipient());
        TextView stop = Ui.button(this, "Stop", false); stop.setTextColor(Ui.RED);
        stop.setOnClickListener(v -> confirmStop());
        small.addView(prev, Ui.lp(this, 0, 42, 0, 14, 4, 0)); ((LinearLayout.LayoutParams) prev.getLayoutParams()).weight = 1;
        small.addView(stop, Ui.lp(this, 0, 42, 4, 14, 0, 0)); ((LinearLayout.LayoutParams) stop.getLayoutParams()).weight = 1;
        body.addView(small);

        TextView skip = Ui.button(this, "Skip", false);
        skip.setOnClickListener(v -> skipRecipient());
        bottom.addView(skip, Ui.lp(this, 0, 50, 0, 0, 6, 0)); ((LinearLayout.LayoutParams) skip.getLayoutParams()).weight = 1;
        TextView go = Ui.button(this, "Open WhatsApp & Send", true);
        go.setOnClickListener(v -> openWhatsAppFlow());
        bottom.addView(go, Ui.lp(this, 0, 50, 6, 0, 0, 0)); ((LinearLayout.LayoutParams) go.getLayoutParams()).weight = 2;
    }

    /**
     * Summary screen shown after the last person.
     */
    private void showDone() {
        TextView tick = Ui.text(this, "✓", 40, Color.WHITE, true);
        tick.setGravity(Gravity.CENTER);
        tick.setBackground(Ui.circle(Ui.GREEN_DARK));
        body.addView(tick, Ui.lp(this, 80, 80, 0, 30, 0, 12)); ((LinearLayout.LayoutParams) tick.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
        TextView title = Ui.text(this, "All done!", 22, Ui.TEXT, true); title.setGravity(Gravity.CENTER); body.addView(title);
        TextView sum = Ui.text(this, sent + " messages sent, " + skipped + " skipped.", 16, Ui.TEXT_2, false); sum.setGravity(Gravity.CENTER); body.addView(sum);
        if (!finishedAdShown) { finishedAdShown = true; ads.showIfReady(free); }

        TextView last = Ui.button(this, "← Back to last person", false);
        last.setOnClickListener(v -> previousRecipient());
        bottom.addView(last, Ui.lp(this, 0, 50, 0, 0, 6, 0)); ((LinearLayout.LayoutParams) last.getLayoutParams()).weight = 1;
        TextView again = Ui.button(this, "New message", true);
        // Clears recipients, message, photos and consent along with the campaign, so the next run
        // starts empty at step 1; business and the caption choice are kept.
        again.setOnClickListener(v -> {
            campaign.clear(); results.clear(); recipients.clear(); message = ""; pictures.clear(); consent = false; step = 1; render();
        });
        bottom.addView(again, Ui.lp(this, 0, 50, 6, 0, 0, 0)); ((LinearLayout.LayoutParams) again.getLayoutParams()).weight = 1;
    }

    /**
     * Replaces both {name} and {Name} with the person's name, and leaves other spellings as typed;
     * "Hi {name}" for Ali becomes "Hi Ali".
     */
    private String personalize(Store.Person person) {
        return message.replace("{name}", person.name).replace("{Name}", person.name);
    }

    /**
     * On the done screen, Stop goes straight back to step 1. Mid-campaign it asks first, and
     * stopping clears the waiting flag and launchedIndex so a later return from WhatsApp marks
     * nobody sent.
     */
    private void confirmStop() {
        if (index >= campaign.size()) { step = 1; render(); return; }
        new AlertDialog.Builder(this).setTitle("Stop sending?")
                .setMessage(sent + " already sent. You can start again from the first step.")
                .setPositiveButton("Stop", (d, w) -> { waitingForWhatsApp = false; launchedIndex = -1; step = 1; render(); })
                .setNegativeButton("Keep going", null).show();
    }

    /**
     * Returning from WhatsApp is what counts as a send.
     */
    @Override protected void onResume() {
        super.onResume();
        // Counts only when a launch is pending and index still matches the launched person.
        if (step == 3 && waitingForWhatsApp && launchedIndex == index) {
            waitingForWhatsApp = false;
            launchedIndex = -1;
            // A person already marked in results is not counted again.
            if (index < results.size() && results.get(index) == 0) { results.set(index, 1); sent++; }
            index++; render();
            // Offers an ad after every AD_EVERY_N_SENT sends while people remain; with 5 people it
            // fires after sends 2 and 4, and the final ad is left to showDone.
            if (index < campaign.size() && sent > 0 && sent % AD_EVERY_N_SENT == 0) ads.showIfReady(free);
        }
    }

    /**
     * Marks the current person skipped (2) if still pending and moves on; it does nothing while
     * waiting for WhatsApp or past the end.
     */
    private void skipRecipient() {
        if (waitingForWhatsApp || index >= campaign.size()) return;
        if (results.get(index) == 0) { results.set(index, 2); skipped++; }
        index++; render();
    }

    /**
     * Steps back one person and resets their result to pending, undoing the counter they added to;
     * going back to someone marked 1 turns sent from 3 to 2.
     */
    private void previousRecipient() {
        if (waitingForWhatsApp || index <= 0) return;
        index--;
        int previous = results.get(index);
        if (previous == 1 && sent > 0) sent--; else if (previous == 2 && skipped > 0) skipped--;
        results.set(index, 0); render();
    }

    /**
     * Chooses the text link or the photo share. The waiting flag is set only when the launch
     * succeeded, so a failed launch leaves the user on the same person to retry.
     */
    private void openWhatsAppFlow() {
        if (waitingForWhatsApp || index >= campaign.size()) return;
        boolean opened = pictures.isEmpty() ? openText() : openWithPictures();
        if (opened) { waitingForWhatsApp = true; launchedIndex = index; }
    }
    /**
     * Package of the chosen app, so the intent resolves only to that app.
     */
    private String pkg() { return business ? "com.whatsapp.w4b" : "com.whatsapp"; }

    private boolean openText() {
        Store.Person person = campaign.get(index);
        String text = personalize(person);
        try {
            // URLEncoder uses form encoding, which turns spaces into plus signs. Literal plus
            // signs are already escaped as %2B, so the replace touches only spaces: "Hi Ali +1"
            // becomes "Hi%20Ali%20%2B1".
            String encoded = URLEncoder.encode(text, StandardCharsets.UTF_8.name()).replace("+", "%20");
            // The phone goes into the link exactly as stored; the screens show it with a plus sign
            // in front.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("whatsapp://send?phone=" + person.phone + "&text=" + encoded));
            i.setPackage(pkg()); startActivity(i);
            return true;
        } catch (ActivityNotFoundException notInstalled) {
            Ui.toast(this, "Selected WhatsApp is not installed.");
        } catch (Exception notPrepared) {
            Ui.toast(this, "Message could not be prepared for WhatsApp.");
        }
        return false;
    }

    /**
     * Shares the photos straight to the chosen app: one photo uses ACTION_SEND with a single
     * stream, and several use ACTION_SEND_MULTIPLE with a list.
     */
    private boolean openWithPictures() {
        Store.Person person = campaign.get(index);
        String text = personalize(person);
        try {
            Intent share = new Intent(pictures.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
            share.setType("image/*");
            if (pictures.size() == 1) share.putExtra(Intent.EXTRA_STREAM, pictures.get(0));
            else share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<Uri>(pictures));
            // With copyPasteCaption on, the personalized text goes to the clipboard for the user
            // to paste; otherwise it travels as EXTRA_TEXT.
            if (copyPasteCaption) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // Without a clipboard the launch is abandoned and false is returned, so no wait is
                // recorded.
                if (clipboard == null) {
                    Ui.toast(this, "Clipboard unavailable. Choose Auto caption.");
                    return false;
                }
                clipboard.setPrimaryClip(ClipData.newPlainText("WelsaVel caption", text));
                Ui.toast(this, "Caption copied. In WhatsApp, press and hold the caption box, then Paste once.");
            } else {
                share.putExtra(Intent.EXTRA_TEXT, text);
            }
            // Extra naming the target chat, built from the stored phone number.
            share.putExtra("jid", person.phone + "@s.whatsapp.net");
            // The read grant lets the receiving app open the picked image URIs.
            share.setPackage(pkg()); share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(share);
            return true;
        } catch (ActivityNotFoundException notInstalled) {
            Ui.toast(this, "Selected WhatsApp is not installed.");
        } catch (SecurityException photoAccess) {
            Ui.toast(this, "Photo access expired. Add the photos again.");
        }
        return false;
    }

    /**
     * Handles the three pickers; a cancelled or empty result changes nothing and skips the
     * re-render.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) return;
        if (requestCode == PICK_PEOPLE) {
            // The contacts picker was handed the current selection and returns the full new one,
            // so this replaces recipients instead of merging.
            recipients.clear();
            recipients.addAll(Store.unpack(data.getStringArrayListExtra("people")));
        } else if (requestCode == PICK_CSV && data.getData() != null) {
            // CSV rows merge like pasted numbers, skipping phones already present.
            ArrayList<Store.Person> added = Store.readCsv(this, data.getData());
            if (added.isEmpty()) Ui.toast(this, "CSV needs Name and Phone columns.");
            for (Store.Person person : added) if (!Store.has(recipients, person.phone)) recipients.add(person);
        } else if (requestCode == PICK_PICS) {
            // A multi-select comes back as ClipData; a single pick may arrive only through
            // getData.
            if (data.getClipData() != null) {
                for (int i = 0; i < data.getClipData().getItemCount(); i++) addPicture(data.getClipData().getItemAt(i).getUri());
            } else if (data.getData() != null) addPicture(data.getData());
        }
        render();
    }

    /**
     * Ignores null and already-added URIs.
     */
    private void addPicture(Uri uri) {
        if (uri == null || pictures.contains(uri)) return;
        // Asks to keep read access across restarts. A refusal throws SecurityException, which is
        // ignored, and the URI is still added; if access later fails, openWithPictures tells the
        // user to add the photos again.
        try { getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (SecurityException ignored) {}
        pictures.add(uri);
    }
}
