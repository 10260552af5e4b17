/*
 * Snapshot trees are built by nesting each child's JSON under its parent's childViews array and
 * tagging views with session ids. Trees are then compared by structure, so a changed tree can be
 * told from an unchanged one whatever the key order. Every write goes through put, which turns
 * org.json's checked exception into an unchecked one.
 */
package app.measurement.util;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds and compares the JSON snapshots of the view tree.
 */
public final class JsonUtils {

    /**
     * Adds child to the "childViews" array of into.
     */
    public static void merge(JSONObject into, JSONObject child) {
        // The array is created with the first child, so a view with no merged children has no
        // childViews key until complete adds one.
        JSONArray children = into.optJSONArray("childViews");
        if (children == null) {
            children = new JSONArray();
            put(into, "childViews", children);
        }
        children.put(child);
    }

    /**
     * Marks an ad view's JSON with the id of its session.
     */
    public static void putString(JSONObject json, String sessionId) {
        put(json, "adSessionId", sessionId);
    }

    /**
     * Marks a view's JSON with the ids of the sessions whose ad views lie inside it.
     */
    public static void putList(JSONObject json, ArrayList<String> sessionIds) {
        put(json, "adSessionIds", new JSONArray(sessionIds));
    }

    /**
     * Finishes a snapshot: a root that no view was merged into gets an empty "childViews" array,
     * so every snapshot has the same shape.
     */
    public static void complete(JSONObject json) {
        if (!json.has("childViews")) {
            put(json, "childViews", new JSONArray());
        }
    }

    /**
     * True when both hold the same names and values, in any order of names. Two nulls are
     * equivalent; a null and a JSON are not.
     */
    public static boolean isEquivalent(JSONObject a, JSONObject b) {
        if (a == null || b == null) {
            return a == b;
        }
        // Equal sizes, plus every name of a being found in b, mean both hold the same set of
        // names; for example {x:0,y:1} and {y:1,x:0} match.
        if (a.length() != b.length()) {
            return false;
        }
        Iterator<String> keys = a.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!b.has(key) || !isEquivalentValue(a.opt(key), b.opt(key))) {
                return false;
            }
        }
        return true;
    }

    private static boolean isEquivalentValue(Object a, Object b) {
        if (a instanceof JSONObject && b instanceof JSONObject) {
            return isEquivalent((JSONObject) a, (JSONObject) b);
        }
        // Arrays are compared position by position, so the same children in another order are not
        // equivalent.
        if (a instanceof JSONArray && b instanceof JSONArray) {
            JSONArray x = (JSONArray) a;
            JSONArray y = (JSONArray) b;
            if (x.length() != y.length()) {
                return false;
            }
            for (int i = 0; i < x.length(); i++) {
                if (!isEquivalentValue(x.opt(i), y.opt(i))) {
                    return false;
                }
            }
            return true;
        }
        // Leaf values such as numbers, strings and JSONObject.NULL fall back to equals.
        return a.equals(b);
    }

    private static void put(JSONObject json, String name, Object value) {
        try {
            json.put(name, value);
        } catch (JSONException e) {
            // Thrown only for a null name or a non-finite number, and neither is put here.
            throw new IllegalArgumentException(e);
        }
    }
}
