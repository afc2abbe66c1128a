/*
 * Checks Directory.registered against Firestore user documents. Of 25 numbers, the 13 at even
 * indexes are registered; they are looked up with the caller's own number among them, and the
 * callback must answer once, mapping 12 numbers to their user ids. An empty number list still
 * answers once with an empty map, and chatId gives the same id in either argument order.
 */
package pk.welsavel.whatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DirectoryTest {
    @Test public void lookupsGoTenNumbersAtATimeAndAnswerOnceWithoutTheCaller() {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        List<String> phones = new ArrayList<>();
        String base = Store.normalize(Robo.newPhone());
        for (int i = 0; i < 25; i++) {
            // The first nine characters of a fresh number plus 100 to 124 give 25 distinct numbers
            // of equal length.
            String phone = base.substring(0, 9) + (100 + i);
            phones.add(phone);
            // Every other number is registered, spread across the three chunks of ten.
            if (i % 2 == 0) {
                Map<String, Object> user = new HashMap<>();
                user.put("phone", phone);
                db.collection("users").document("dir-" + phone).set(user);
            }
        }
        List<Map<String, String>> answers = new ArrayList<>();
        // The caller is "dir-" plus number 24, which is registered because 24 is even, so 13
        // registered numbers less the caller leave 12.
        Directory.registered(db, phones, "dir-" + phones.get(24), answers::add);
        Robo.idle();
        assertEquals(1, answers.size());
        assertEquals(12, answers.get(0).size());
        assertEquals("dir-" + phones.get(22), answers.get(0).get(phones.get(22)));
        assertFalse("the caller's own number is left out", answers.get(0).containsKey(phones.get(24)));

        // With nothing to look up, the callback still runs once, which is why answers gains a
        // second entry.
        Directory.registered(db, new ArrayList<>(), "me", answers::add);
        assertEquals(0, answers.get(1).size());
        assertEquals(Directory.chatId("b", "a"), Directory.chatId("a", "b"));
    }
}
