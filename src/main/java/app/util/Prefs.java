/*
 * Every accessor fetches the default SharedPreferences afresh and reads or writes one key. Writes
 * use apply, so they reach memory at once and disk later. The contact lists are the one structured
 * value, encoded as newline-separated entries in a single string.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.model.ContactEntry;

import java.util.ArrayList;

/**
 * The app's settings, kept in the default SharedPreferences.
 */
public class Prefs {

    public static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getBoolean(Context context, String key, boolean def) {
        return prefs(context).getBoolean(key, def);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context context, String key, int def) {
        return prefs(context).getInt(key, def);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static String getString(Context context, String key, String def) {
        return prefs(context).getString(key, def);
    }

    /**
     * Defaults to null, unlike getContactList's read, which defaults to an empty string.
     */
    public static String getString(Context context, String key) {
        return getString(context, key, null);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void put(Context context, String key, String value) {
        putString(context, key, value);
    }

    public static void put(Context context, String key, boolean value) {
        putBoolean(context, key, value);
    }

    /**
     * The list is stored as one string, an entry a line, each entry as ContactEntry.toString
     * gives it ("name;number").
     */
    public static ArrayList<ContactEntry> getContactList(Context context, String key) {
        ArrayList<ContactEntry> list = new ArrayList<>();
        String stored = getString(context, key, "");
        // Java's split drops trailing empty strings, so a trailing newline adds no entry. An unset
        // key gives one empty line, which is skipped.
        for (String line : stored.split("\n")) {
            // The last ';' divides the line, so in a line such as a;b;555 the name is a;b and the
            // number is 555.
            int split = line.lastIndexOf(';');
            if (split < 0) continue;
            ContactEntry entry = new ContactEntry();
            entry.name = line.substring(0, split);
            entry.phoneNumber = line.substring(split + 1);
            list.add(entry);
        }
        return list;
    }
}
