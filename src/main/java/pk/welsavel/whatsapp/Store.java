package pk.welsavel.whatsapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Saved broadcast lists and the people in them. A phone is always kept in its stored form:
 * international digits without "+", e.g. "923001234567"; screens add the "+" for display.
 */
final class Store {
    interface Loaded { void done(ArrayList<Person> people); }

    static final class Person {
        final String name;
        final String phone;

        Person(String name, String phone) {
            this.name = name;
            this.phone = phone;
        }
    }

    static final class SavedList {
        String id;
        String name;
        final ArrayList<Person> people = new ArrayList<>();
    }

    private static final String PREF = "welsavel_lists";

    private Store() {}

    /** Saved lists in the order they were first saved. A damaged store reads as empty. */
    static ArrayList<SavedList> lists(Context context) {
        try {
            return parse(prefs(context).getString("lists", "[]"));
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    static SavedList find(Context context, String id) {
        for (SavedList list : lists(context)) if (list.id.equals(id)) return list;
        return null;
    }

    /** Replaces the list with the same id in place, or adds it at the end. */
    static void save(Context context, SavedList list) {
        ArrayList<SavedList> all = lists(context);
        boolean replaced = false;
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).id.equals(list.id)) { all.set(i, list); replaced = true; }
        }
        if (!replaced) all.add(list);
        write(context, all);
    }

    static void delete(Context context, String id) {
        ArrayList<SavedList> all = lists(context);
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).id.equals(id)) all.remove(i);
        write(context, all);
    }

    static String newId() { return UUID.randomUUID().toString(); }

    static boolean has(List<Person> people, String phone) {
        for (Person p : people) if (p.phone.equals(phone)) return true;
        return false;
    }

    /** One string per person for intent extras: the phone, a comma, then the name as typed. */
    static ArrayList<String> pack(ArrayList<Person> people) {
        ArrayList<String> out = new ArrayList<>();
        for (Person p : people) out.add(p.phone + "," + p.name);
        return out;
    }

    /** The phone holds no comma, so the first comma splits it from a name that may hold some. */
    static ArrayList<Person> unpack(ArrayList<String> packed) {
        ArrayList<Person> out = new ArrayList<>();
        if (packed == null) return out;
        for (String s : packed) {
            int comma = s.indexOf(',');
            if (comma > 0) out.add(new Person(s.substring(comma + 1), s.substring(0, comma)));
        }
        return out;
    }

    /**
     * Pakistani numbers as typed ("0300 1234567", "+92 300 1234567", "0092 300 1234567",
     * "3001234567") all give "923001234567"; other international numbers keep their digits.
     */
    static String normalize(String typed) {
        String digits = typed == null ? "" : typed.replaceAll("[^0-9]", "");
        if (digits.startsWith("00")) return digits.substring(2);
        if (digits.startsWith("0")) return "92" + digits.substring(1);
        if (digits.length() == 10 && digits.startsWith("3")) return "92" + digits;
        return digits;
    }

    static boolean validPhone(String phone) { return phone != null && phone.matches("[0-9]{10,15}"); }

    /** One person a line: "Name, number" or a number alone. Lines without a valid number are skipped. */
    static ArrayList<Person> readPasted(String text) {
        ArrayList<Person> out = new ArrayList<>();
        for (String line : text.split("\\r?\\n")) {
            int comma = line.lastIndexOf(',');
            String phone = normalize(comma < 0 ? line : line.substring(comma + 1));
            String name = comma < 0 ? "" : line.substring(0, comma).trim();
            if (validPhone(phone)) out.add(new Person(name.isEmpty() ? phone : name, phone));
        }
        return out;
    }

    /**
     * A header row names the Name and Phone columns, in any order and case; "Mobile" or "Number"
     * may stand for Phone. Without both columns the result is empty.
     */
    static ArrayList<Person> readCsv(Context context, Uri uri) {
        ArrayList<Person> out = new ArrayList<>();
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line = reader.readLine();
            if (line == null) return out;
            List<String> header = csvFields(line.replace("\uFEFF", ""));
            int nameCol = -1, phoneCol = -1;
            for (int i = 0; i < header.size(); i++) {
                String h = header.get(i).trim().toLowerCase(Locale.ROOT);
                if (phoneCol < 0 && (h.contains("phone") || h.contains("mobile") || h.contains("number"))) phoneCol = i;
                else if (nameCol < 0 && h.contains("name")) nameCol = i;
            }
            if (nameCol < 0 || phoneCol < 0) return out;
            while ((line = reader.readLine()) != null) {
                List<String> row = csvFields(line);
                if (row.size() <= Math.max(nameCol, phoneCol)) continue;
                String phone = normalize(row.get(phoneCol));
                String name = row.get(nameCol).trim();
                if (validPhone(phone)) out.add(new Person(name.isEmpty() ? phone : name, phone));
            }
        } catch (Exception e) {
            return out;
        }
        return out;
    }

    /** Splits one CSV line; a quoted field may hold commas, and "" inside quotes is one quote. */
    private static List<String> csvFields(String line) {
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted && c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') { field.append('"'); i++; }
            else if (c == '"') quoted = !quoted;
            else if (c == ',' && !quoted) { fields.add(field.toString()); field.setLength(0); }
            else field.append(c);
        }
        fields.add(field.toString());
        return fields;
    }

    /**
     * Reads the phone's contacts off the UI thread: each valid number once, sorted by name, handed
     * to cb on the UI thread.
     */
    static void loadPhoneContacts(Context context, Loaded cb) {
        Context app = context.getApplicationContext();
        new Thread(() -> {
            Map<String, Person> byPhone = new LinkedHashMap<>();
            String[] columns = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER};
            try (Cursor c = app.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    columns, null, null, null)) {
                while (c != null && c.moveToNext()) {
                    String phone = normalize(c.getString(1));
                    String name = c.getString(0) == null ? "" : c.getString(0).trim();
                    if (validPhone(phone) && !byPhone.containsKey(phone))
                        byPhone.put(phone, new Person(name.isEmpty() ? phone : name, phone));
                }
            } catch (Exception ignored) {
                // No permission or no contacts provider: the list stays empty.
            }
            ArrayList<Person> people = new ArrayList<>(byPhone.values());
            people.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
            new Handler(Looper.getMainLooper()).post(() -> cb.done(people));
        }, "welsavel-contacts").start();
    }

    /** The saved lists as JSON, for the cloud backup. */
    static String exportBackup(Context context) { return prefs(context).getString("lists", "[]"); }

    /** Replaces the saved lists from a backup; throws on JSON that is not an array of lists. */
    static void importBackup(Context context, String json) throws Exception {
        write(context, parse(json));
    }

    private static ArrayList<SavedList> parse(String json) throws Exception {
        ArrayList<SavedList> out = new ArrayList<>();
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            SavedList list = new SavedList();
            list.id = o.getString("id");
            list.name = o.optString("name", "");
            JSONArray people = o.optJSONArray("people");
            for (int j = 0; people != null && j < people.length(); j++) {
                JSONObject p = people.getJSONObject(j);
                list.people.add(new Person(p.optString("name"), p.getString("phone")));
            }
            out.add(list);
        }
        return out;
    }

    private static void write(Context context, ArrayList<SavedList> lists) {
        JSONArray array = new JSONArray();
        try {
            for (SavedList list : lists) {
                JSONArray people = new JSONArray();
                for (Person p : list.people) people.put(new JSONObject().put("name", p.name).put("phone", p.phone));
                array.put(new JSONObject().put("id", list.id).put("name", list.name).put("people", people));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        prefs(context).edit().putString("lists", array.toString()).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }
}
