/*
 * Lets the user choose people from the phone's contacts and returns them to the caller as packed
 * Store.Person entries in the "people" extra. With the "single" extra a tap returns that one
 * person at once; otherwise taps toggle ticks and Done returns every pick. Three collections drive
 * it: all holds the preset people plus the loaded contacts, shown is the part of all that matches
 * the search text, and picked holds phone strings, so people are identified by number. build must
 * run before load or the permission reply, since both write to views it creates.
 */
package pk.welsavel.whatsapp;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class PickContactsActivity extends Activity {
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int PERM = 61;
    private static final int WHITE = 0xFFFFFFFF;

    /**
     * Every person the Done result may include; until contacts load it holds only the presets.
     */
    private final ArrayList<Store.Person> all = new ArrayList<>();
    private final ArrayList<Store.Person> shown = new ArrayList<>();
    /**
     * Keyed by phone, so two entries that share a number are ticked and returned together.
     */
    private final Set<String> picked = new HashSet<>();
    /**
     * People passed in through "selected", kept so that load can put them back after it replaces
     * all.
     */
    private final ArrayList<Store.Person> extras = new ArrayList<>();

    private boolean single;
    private EditText search;
    private TextView status;
    private TextView done;
    private TextView selectAll;
    private ListView list;
    private BaseAdapter adapter;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Single mode means tap-to-return: the select-all link, the Done bar and the ticks are not
        // shown.
        single = getIntent().getBooleanExtra("single", false);
        ArrayList<String> preset = getIntent().getStringArrayListExtra("selected");
        // Preset people start picked and are listed even when the phone's contacts lack their
        // number; they stand in the list before the contacts load, so Done keeps them.
        extras.addAll(Store.unpack(preset));
        all.addAll(extras);
        for (Store.Person p : extras) picked.add(p.phone);
        build();
        if (checkSelfPermission(Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) load();
        else requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, PERM);
    }

    private void build() {
        LinearLayout root = Ui.vertical(this);
        root.setBackgroundColor(WHITE);

        String title = getIntent().getStringExtra("title");
        LinearLayout bar = Ui.appBar(this, title == null ? "Select contacts" : title,
                "", this::finish);
        root.addView(bar);

        search = Ui.input(this, "Search name or number");
        search.setSingleLine(true);
        root.addView(search, Ui.lp(this, MATCH_PARENT, WRAP_CONTENT, 12, 10, 12, 6));

        selectAll = Ui.text(this, "Select all shown", 14, Ui.GREEN_DARK, true);
        selectAll.setPadding(Ui.dp(this, 16), Ui.dp(this, 8),
                Ui.dp(this, 16), Ui.dp(this, 8));
        selectAll.setVisibility(single ? View.GONE : View.VISIBLE);
        root.addView(selectAll);

        status = Ui.text(this, "Loading contacts…", 14, Ui.TEXT_2, false);
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, Ui.dp(this, 24), 0, 0);
        root.addView(status);

        list = new ListView(this);
        list.setDivider(null);
        list.setVisibility(View.GONE);
        // Zero height with weight 1 lets the list take the space between the header views and the
        // bottom bar.
        root.addView(list, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        LinearLayout bottom = Ui.horizontal(this);
        bottom.setPadding(Ui.dp(this, 12), Ui.dp(this, 8),
                Ui.dp(this, 12), Ui.dp(this, 8));
        bottom.setBackgroundColor(WHITE);
        done = Ui.button(this, "Done", true);
        done.setOnClickListener(v -> finishWithPick());
        bottom.addView(done, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 50)));
        bottom.setVisibility(single ? View.GONE : View.VISIBLE);
        root.addView(bottom);

        // Draws shown rather than all, so rows follow the current filter; tick state is read from
        // picked on each getView.
        adapter = new BaseAdapter() {
            @Override public int getCount() { return shown.size(); }
            @Override public Object getItem(int i) { return shown.get(i); }
            @Override public long getItemId(int i) { return i; }
            @Override public View getView(int position, View old, ViewGroup parent) {
                Store.Person person = shown.get(position);
                LinearLayout row = Ui.horizontal(PickContactsActivity.this);
                row.setPadding(Ui.dp(PickContactsActivity.this, 16),
                        Ui.dp(PickContactsActivity.this, 8),
                        Ui.dp(PickContactsActivity.this, 16),
                        Ui.dp(PickContactsActivity.this, 8));
                row.addView(Ui.avatar(PickContactsActivity.this, person.name, 44));

                LinearLayout text = Ui.vertical(PickContactsActivity.this);
                text.setPadding(Ui.dp(PickContactsActivity.this, 14), 0, 0, 0);
                text.addView(Ui.text(PickContactsActivity.this, person.name,
                        16, Ui.TEXT, false));
                text.addView(Ui.text(PickContactsActivity.this,
                        "+" + person.phone, 13, Ui.TEXT_2, false));
                row.addView(text, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

                // In multi-pick mode each row gets a 24dp tick: a filled green circle with a check
                // when its phone is picked, a white grey-bordered circle otherwise.
                if (!single) {
                    boolean on = picked.contains(person.phone);
                    TextView tick = Ui.text(PickContactsActivity.this, on ? "✓" : "",
                            15, WHITE, true);
                    tick.setGravity(Gravity.CENTER);
                    tick.setBackground(on ? Ui.circle(Ui.GREEN_DARK)
                            : Ui.outline(PickContactsActivity.this, WHITE, Color.parseColor("#B0BAC0"), 12));
                    row.addView(tick, new LinearLayout.LayoutParams(
                            Ui.dp(PickContactsActivity.this, 24),
                            Ui.dp(PickContactsActivity.this, 24)));
                }
                return row;
            }
        };
        list.setAdapter(adapter);
        // pos indexes shown, the same list the adapter draws after each notifyDataSetChanged.
        list.setOnItemClickListener((parent, view, pos, id) -> {
            Store.Person person = shown.get(pos);
            if (single) {
                Intent result = new Intent();
                ArrayList<Store.Person> one = new ArrayList<>();
                one.add(person);
                result.putStringArrayListExtra("people", Store.pack(one));
                setResult(RESULT_OK, result);
                finish();
                return;
            }
            // Toggle: remove returns false when the number was not picked, and then it is added.
            if (!picked.remove(person.phone)) picked.add(person.phone);
            refreshCounts();
            adapter.notifyDataSetChanged();
        });
        // Clears the shown people if all of them are already picked, otherwise picks every shown
        // one; picks outside the filter are left alone. Example: shown A and B with only A picked
        // gives allOn false, so both end up picked, and a second tap clears both. An empty shown
        // list counts as not all picked, and the loops then do nothing.
        selectAll.setOnClickListener(v -> {
            boolean allOn = !shown.isEmpty();
            for (Store.Person person : shown) {
                if (!picked.contains(person.phone)) { allOn = false; break; }
            }
            for (Store.Person person : shown) {
                if (allOn) picked.remove(person.phone);
                else picked.add(person.phone);
            }
            refreshCounts();
            adapter.notifyDataSetChanged();
        });
        // Each keystroke runs filter again; before contacts load this searches only the presets
        // while the list is still hidden.
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int c, int d) {}
            @Override public void onTextChanged(CharSequence s, int a, int c, int d) {
                filter(s.toString());
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        setContentView(root);
        Ui.fitSystemBars(root, bar, bottom, 8);
        // Sets the first labels; shown is still empty here, so the link reads "Select all shown
        // (0)".
        refreshCounts();
    }

    /**
     * The callback replaces all with the loaded contacts, then puts back each preset whose number
     * Store.has does not find among them.
     */
    private void load() {
        Store.loadPhoneContacts(this, people -> {
            all.clear();
            all.addAll(people);
            // Walking extras backwards and inserting at index 0 keeps their order at the top: for
            // extras A, B, first B goes in at 0, then A goes in before it, so A, B lead the list.
            for (int i = extras.size() - 1; i >= 0; i--) {
                if (!Store.has(all, extras.get(i).phone))
                    all.add(0, extras.get(i));
            }
            // With nobody to show, the list stays hidden and only this message is visible.
            if (all.isEmpty()) {
                status.setText("No contacts found on this phone.");
                return;
            }
            status.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
            // Applies any text typed while contacts were loading.
            filter(search.getText().toString());
        });
    }

    private void filter(String query) {
        // A blank query keeps everyone; otherwise a person is kept when the lowercased name or the
        // raw phone string contains the trimmed, lowercased text, e.g. "ali" matches "Alina".
        String needle = query.trim().toLowerCase(Locale.ROOT);
        shown.clear();
        for (Store.Person person : all) {
            if (needle.isEmpty()
                    || person.name.toLowerCase(Locale.ROOT).contains(needle)
                    || person.phone.contains(needle)) shown.add(person);
        }
        adapter.notifyDataSetChanged();
        refreshCounts();
    }

    private void refreshCounts() {
        // The count covers every pick, including people hidden by the current filter.
        done.setText(picked.isEmpty() ? "Done" : "Done  (" + picked.size() + " selected)");
        // Same all-picked test as the select-all handler, so the label names the action a tap will
        // take.
        boolean allOn = !shown.isEmpty();
        for (Store.Person person : shown) {
            if (!picked.contains(person.phone)) { allOn = false; break; }
        }
        selectAll.setText(allOn ? "Clear all shown"
                : "Select all shown (" + shown.size() + ")");
    }

    /**
     * Builds the result by walking all in list order, so each picked number is returned as its
     * full Person entry.
     */
    private void finishWithPick() {
        ArrayList<Store.Person> out = new ArrayList<>();
        for (Store.Person person : all) {
            if (picked.contains(person.phone)) out.add(person);
        }
        Intent result = new Intent();
        result.putStringArrayListExtra("people", Store.pack(out));
        setResult(RESULT_OK, result);
        finish();
    }

    @Override public void onRequestPermissionsResult(int code, String[] p, int[] r) {
        super.onRequestPermissionsResult(code, p, r);
        // A denial, or an empty result array as when the request is interrupted, leaves the list
        // hidden with only this message.
        if (code == PERM && r.length > 0 && r[0] == PackageManager.PERMISSION_GRANTED) load();
        else status.setText("Allow Contacts permission to pick people.");
    }
}
