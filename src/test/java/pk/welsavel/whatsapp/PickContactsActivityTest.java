package pk.welsavel.whatsapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PickContactsActivityTest {
    /** Stands for the phone's address book. */
    public static class AddressBook extends ContentProvider {
        /**
         * Returns true so the provider counts as started.
         */
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores selection and sort and returns the same four rows for any query. Each row has
         * two values, so the caller's projection must have two columns, or `MatrixCursor.addRow`
         * throws.
         */
        @Override public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(columns);
            c.addRow(new Object[]{"Zara Khan", "0300 7654321"});
            c.addRow(new Object[]{"Ali", "+92 321 1234567"});
            c.addRow(new Object[]{"Ali (office)", "03211234567"});
            c.addRow(new Object[]{"Short", "12345"});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before public void addressBook() {
        // Registers the provider before each test and grants `READ_CONTACTS`; the denial test
        // revokes it itself.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    /**
     * Depth-first search for the first `ListView` under `v`. It returns null when none exists, so
     * `waitFor` callers assume the list is already in the window.
     */
    private static ListView list(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = list(((ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }

    /**
     * Asserts the picker finished with `RESULT_OK` before unpacking its `people` extra.
     */
    private static ArrayList<Store.Person> picked(Activity picker) {
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        return Store.unpack(shadowOf(picker).getResultIntent().getStringArrayListExtra("people"));
    }

    @Test public void searchAndSelectAllShownReturnThePeopleFromTheAddressBook() {
        ArrayList<Store.Person> already = new ArrayList<>();
        already.add(new Store.Person("Typed earlier", "923451112223"));
        // The bulk screen starts with one person typed in, which the picker it opens receives as
        // already selected.
        BulkActivity bulk = Robolectric.buildActivity(BulkActivity.class,
                new Intent().putStringArrayListExtra("people", Store.pack(already))).setup().get();
        Robo.click(bulk, "Phone contacts");
        PickContactsActivity picker = Robo.next(bulk);
        // Rows load asynchronously, so the test polls for three: the preset, Ali and Zara.
        Robo.waitFor(() -> list(picker.getWindow().getDecorView()).getCount() == 3);
        ListView rows = list(picker.getWindow().getDecorView());
        Store.Person first = (Store.Person) rows.getItemAtPosition(0);
        assertEquals("Typed earlier", first.name);
        assertEquals("Ali", ((Store.Person) rows.getItemAtPosition(1)).name);
        assertEquals("Done  (1 selected)", Robo.find(picker.getWindow().getDecorView(), "Done").getText().toString());

        Robo.type(picker, "Search name or number", "zara");
        Robo.click(picker, "Select all shown (1)");
        Robo.click(picker, "Done");
        ArrayList<Store.Person> out = picked(picker);
        // Done returns the preset first and Zara second. Her "0300 7654321" comes back normalised
        // to 923007654321.
        assertEquals(2, out.size());
        assertEquals("923007654321", out.get(1).phone);

        // Single mode, as the start screen's New chat asks: one tap returns that person.
        PickContactsActivity single = Robolectric.buildActivity(PickContactsActivity.class,
                new Intent().putExtra("single", true)).setup().get();
        // Without a preset, single mode lists two rows.
        Robo.waitFor(() -> list(single.getWindow().getDecorView()).getCount() == 2);
        list(single.getWindow().getDecorView()).performItemClick(null, 0, 0);
        // One tap returns item 0, and "+92 321 1234567" comes back as 923211234567.
        assertEquals("923211234567", picked(single).get(0).phone);
    }

    @Test public void presetPeopleAreReturnedWhenContactsAreDenied() {
        // With permission denied no address-book rows load, but the `selected` extra is still
        // shown and returned.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        ArrayList<Store.Person> preset = new ArrayList<>();
        preset.add(new Store.Person("Typed earlier", "923451112223"));
        PickContactsActivity picker = Robolectric.buildActivity(PickContactsActivity.class,
                new Intent().putStringArrayListExtra("selected", Store.pack(preset))).setup().get();
        Robo.click(picker, "Done  (1 selected)");
        assertEquals("Typed earlier", picked(picker).get(0).name);
    }
}
