/*
 * Supplies two things a snapshot walk needs. One is the screen rectangle of a view as JSON. The
 * other is a traversal that hands each child, or each distinct window root when it starts from
 * null, to a visitor together with this builder and the JSON being filled.
 */
package app.measurement.viewdata;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import app.measurement.registry.AdRegistry;
import app.measurement.session.AdListenerEntry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Builds the JSON of one view's geometry and walks a view's children for a ViewVisitor.
 */
public class ViewDataBuilder {

    /**
     * Geometry in screen pixels: x, y, width and height of the view, or of the screen for a null
     * view (the root).
     */
    public JSONObject build(View view) {
        Map<String, Object> data = new LinkedHashMap<>();
        if (view == null) {
            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
            data.put("x", 0);
            data.put("y", 0);
            data.put("width", metrics.widthPixels);
            data.put("height", metrics.heightPixels);
        } else {
            // getLocationOnScreen gives the top-left corner in absolute screen pixels, so a view
            // at 0,200 of size 1080x300 becomes x 0, y 200, width 1080, height 300.
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            data.put("x", location[0]);
            data.put("y", location[1]);
            data.put("width", view.getWidth());
            data.put("height", view.getHeight());
        }
        return new JSONObject(data);
    }

    /**
     * Hands each child of parent to the visitor, which adds it to json. For a null parent the
     * children are the root views of the registered sessions' windows, each once. A shallow
     * traverse (deep false) visits nothing, so parent stays a leaf of the snapshot.
     */
    public void traverse(View parent, JSONObject json, ViewVisitor visitor, boolean deep) {
        if (!deep) {
            return;
        }
        // A null parent is the top of the snapshot. A parent that is not a ViewGroup matches
        // neither branch, gets no children and stays a leaf.
        if (parent == null) {
            ArrayList<View> roots = new ArrayList<>();
            for (AdListenerEntry entry : AdRegistry.getInstance().getEntries()) {
                // Sessions that share a window share its root, and contains keeps that root from
                // being visited twice.
                View root = entry.getView().getRootView();
                if (!roots.contains(root)) {
                    roots.add(root);
                    visitor.visitView(root, this, json);
                }
            }
        } else if (parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;
            for (int i = 0; i < group.getChildCount(); i++) {
                visitor.visitView(group.getChildAt(i), this, json);
            }
        }
    }

    public interface ViewVisitor {
        void visitView(View view, ViewDataBuilder builder, JSONObject json);
    }
}
