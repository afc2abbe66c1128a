package pk.welsavel.whatsapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import cloud.CloudStub;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Test helpers: the cloud stub, waiting on the main looper, and finding views by their text. */
final class Robo {
    private Robo() {}

    interface Edit { void on(JSONObject data) throws Exception; }

    /** Starts a cloud stub on the shipped data file without its notices, changed by edit, and points CloudApi at it. */
    static CloudStub cloud(Edit edit) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/cloud/cloud-data.json")), StandardCharsets.UTF_8));
        // The shipped notice would pop up at a random moment; a test that wants one adds it.
        data.put("notifications", new org.json.JSONArray());
        edit.on(data);
        File file = File.createTempFile("cloud-data", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        CloudStub stub = new CloudStub(0, file.getPath());
        System.setProperty("welsavel.cloud.base", stub.base());
        return stub;
    }

    /** The main view of an activity's text that was given, walked up to what takes the long press. */
    static void longPress(Activity a, String text) {
        View v = find(a.getWindow().getDecorView(), text);
        while (!v.isLongClickable()) v = (View) v.getParent();
        v.performLongClick();
        idle();
    }

    /** Runs the main looper until cond holds; network replies arrive from other threads. */
    static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out, null);
        return out;
    }

    static TextView find(View root, String text) {
        List<TextView> found = new ArrayList<>();
        collect(root, new ArrayList<>(), found);
        for (TextView t : found) if (t.getText().toString().equals(text) || (t instanceof EditText && String.valueOf(t.getHint()).equals(text))) return t;
        for (TextView t : found) if (t.getText().toString().contains(text)) return t;
        return null;
    }

    static boolean shows(Activity a, String text) { return find(a.getWindow().getDecorView(), text) != null; }

    static void click(Activity a, String text) {
        TextView t = find(a.getWindow().getDecorView(), text);
        if (t == null) fail("no view shows " + text + " in " + texts(a.getWindow().getDecorView()));
        View v = t;
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    /** Saves a broadcast list of the given people, as the list editor does. */
    static Store.SavedList saveList(android.content.Context c, String name, Store.Person... people) {
        Store.SavedList list = new Store.SavedList();
        list.id = Store.newId();
        list.name = name;
        list.people.addAll(java.util.Arrays.asList(people));
        Store.save(c, list);
        return list;
    }

    /** Picks an item of the start screen's menu, whatever other dialog came up meanwhile. */
    static void menu(HybridActivity home, int item) {
        click(home, "Menu");
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
            if (d.isShowing() && d instanceof android.app.AlertDialog && ((android.app.AlertDialog) d).getListView() != null
                    && ((android.app.AlertDialog) d).getListView().getCount() == 5) {
                shadowOf((android.app.AlertDialog) d).clickOnItem(item);
                idle();
                return;
            }
        fail("no menu");
    }

    /** Taps a dialog button; the dialog hands the tap on through the main looper. */
    static void press(android.app.AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle();
    }

    static void type(Activity a, String hint, String value) { ((EditText) find(a.getWindow().getDecorView(), hint)).setText(value); }

    private static void collect(View v, List<String> out, List<TextView> views) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            String s = ((TextView) v).getText().toString();
            if (s.isEmpty() && v instanceof EditText && ((EditText) v).getHint() != null) s = "[" + ((EditText) v).getHint() + "]";
            if (!s.isEmpty()) out.add(s);
            if (views != null) views.add((TextView) v);
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out, views);
    }

    private static long next = 1_000_000 + new java.util.Random().nextInt(8_000_000);

    /** A number no other test has used, as typed: "03" and nine digits. */
    static String newPhone() { return "031" + (next++); }

    /** Creates an account through the start screen's form (name given) or signs in, and waits for the chats. */
    static ActivityController<HybridActivity> signIn(String phone, String name) {
        FirebaseAuth.getInstance().signOut();
        ActivityController<HybridActivity> c = Robolectric.buildActivity(HybridActivity.class).setup();
        HybridActivity a = c.get();
        type(a, "Mobile number, e.g. 03001234567", phone);
        type(a, "Password", "secret123");
        if (name != null) type(a, "Your name (only to create an account)", name);
        click(a, name != null ? "Create account" : "Sign in");
        waitFor(() -> shows(a, "Chats"));
        return c;
    }

    /** The start screen's New chat with a person picked from the contacts; gives the chat screen. */
    static ChatActivity newChat(HybridActivity a, String name, String phone) {
        click(a, "New chat");
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        ArrayList<Store.Person> people = new ArrayList<>();
        people.add(new Store.Person(name, Store.normalize(phone)));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("people", Store.pack(people)));
        idle();
        return next(a);
    }

    static void send(Activity chat, String text) {
        List<TextView> views = new ArrayList<>();
        collect(chat.getWindow().getDecorView(), new ArrayList<>(), views);
        for (TextView v : views) if (v instanceof EditText) v.setText(text);
        click(chat, "➤");
    }

    /** Starts the activity that a launches next, as Android would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        try {
            return (T) Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
