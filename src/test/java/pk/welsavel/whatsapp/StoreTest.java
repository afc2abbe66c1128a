/*
 * Checks Store's phone normalisation, pasted and CSV contact parsing, the pack and unpack round
 * trip, and backup export and import, all against the Robolectric test application's storage. The
 * CSV cases go through a helper that writes the text to a temporary file and hands readCsv a file
 * Uri for it.
 */
package pk.welsavel.whatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * The text is written as UTF-8 bytes, so a leading BOM reaches readCsv as the file's first
     * bytes.
     */
    private ArrayList<Store.Person> csv(String text) throws Exception {
        File f = File.createTempFile("people", ".csv");
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return Store.readCsv(app, Uri.fromFile(f));
    }

    @Test public void phoneNumbersAreStoredInOneInternationalForm() {
        // Local, +, 00, bare ten-digit and dashed forms must all reduce to the same twelve digits,
        // 92 then 3001234567.
        for (String typed : new String[]{"0300 1234567", "+92 300 1234567", "0092 300 1234567", "3001234567", "0300-123-4567"})
            assertEquals(typed, "923001234567", Store.normalize(typed));
        assertEquals("442079460958", Store.normalize("+44 20 7946 0958"));
        assertTrue(Store.validPhone("923001234567"));
        // Five digits must not normalise into a valid phone, and sixteen plain digits are refused
        // even with nothing to strip.
        assertFalse(Store.validPhone(Store.normalize("12345")));
        assertFalse(Store.validPhone("1234567890123456"));
        // Of the five lines, the one without digits, the empty one and "Bad, 12" are expected to
        // drop out; a name before the number is kept with its comma, and a bare number gets the
        // normalised number as its name.
        ArrayList<Store.Person> pasted = Store.readPasted("Khan, Ali, 0300 1234567\n03331234567\nno number here\n\nBad, 12");
        assertEquals(2, pasted.size());
        assertEquals("Khan, Ali", pasted.get(0).name);
        assertEquals("923331234567", pasted.get(1).name);
    }

    @Test public void csvNeedsNameAndPhoneColumnsAndReadsQuotedFields() throws Exception {
        // The header comes after a BOM, in mixed case and in any column order; the Karachi row's
        // phone 123 is too short and is dropped, and doubled quotes inside the quoted field become
        // single ones.
        ArrayList<Store.Person> people = csv("\uFEFFCity,MOBILE,Full Name\nLahore,0300 1234567,\"Khan, Ali \"\"AK\"\"\"\nKarachi,123,Short\n");
        assertEquals(1, people.size());
        assertEquals("Khan, Ali \"AK\"", people.get(0).name);
        assertEquals("923001234567", people.get(0).phone);
        // An empty name field is expected to fall back to the normalised phone.
        assertEquals("923331234567", csv("Number,Name\n03331234567,\n").get(0).name);
        assertTrue(csv("Name,City\nAli,Lahore\n").isEmpty());
        // A file that cannot be opened gives an empty list rather than an exception.
        assertTrue(Store.readCsv(app, Uri.fromFile(new File("/no/such/file.csv"))).isEmpty());
    }

    @Test public void packedPeopleSurviveTheTripAndListsSurviveABackup() throws Exception {
        ArrayList<Store.Person> people = new ArrayList<>();
        people.add(new Store.Person("Khan, Ali", "923001234567"));
        people.add(new Store.Person("", "923331234567"));
        ArrayList<Store.Person> back = Store.unpack(Store.pack(people));
        assertEquals("Khan, Ali", back.get(0).name);
        assertEquals("", back.get(1).name);
        assertEquals("923331234567", back.get(1).phone);
        assertTrue(Store.unpack(null).isEmpty());

        Store.SavedList list = Robo.saveList(app, "Buyers", people.toArray(new Store.Person[0]));
        list.name = "Buyers 2";
        Store.save(app, list);
        // Saving a list again under the same id is expected to replace it, so one list remains.
        assertEquals(1, Store.lists(app).size());
        String backup = Store.exportBackup(app);
        Store.delete(app, list.id);
        assertTrue(Store.lists(app).isEmpty());
        // The restore brings the renamed list back under its old id.
        Store.importBackup(app, backup);
        assertEquals("Buyers 2", Store.find(app, list.id).name);
        try {
            Store.importBackup(app, "{\"not\":\"a list\"}");
            throw new AssertionError("a backup that is not a list array is refused");
        } catch (org.json.JSONException expected) {
            // A refused backup must leave the lists already stored as they were.
            assertEquals(1, Store.lists(app).size());
        }
    }
}
