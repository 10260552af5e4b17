package com.startapp.android.publish.adsCommon.n;

import android.view.View;
import android.view.ViewParent;

import app.impression.ViewType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Stand-in for the ad SDK's view store: which views are ad views and of which session. Each
 * snapshot pass runs between c() and d(); c() works out from the registered views which sessions
 * to report and which views lead to a shown ad view.
 */
public class a {
    private final HashMap<View, String> registered = new HashMap<>();
    private final HashSet<String> inWindow = new HashSet<>();
    private final HashSet<String> shown = new HashSet<>();
    private final HashMap<View, String> adViews = new HashMap<>();
    private final HashMap<View, ArrayList<String>> containers = new HashMap<>();
    private View lastAdView;

    /**
     * Records that view shows the ad of the session sessionId.
     */
    public void register(View view, String sessionId) {
        registered.put(view, sessionId);
    }

    /**
     * Starts a pass.
     */
    public void c() {
        for (Map.Entry<View, String> entry : registered.entrySet()) {
            View view = entry.getKey();
            String id = entry.getValue();
            if (!view.isAttachedToWindow()) {
                continue;
            }
            inWindow.add(id);
            if (!view.isShown()) {
                continue;
            }
            shown.add(id);
            adViews.put(view, id);
            for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {
                View container = (View) parent;
                if (!containers.containsKey(container)) {
                    containers.put(container, new ArrayList<>());
                }
                containers.get(container).add(id);
            }
        }
    }

    /**
     * TYPE_HIDDEN for a view that is not shown, else TYPE_IMPRESSION.
     */
    public int c(View view) {
        return view.isShown() ? ViewType.TYPE_IMPRESSION : ViewType.TYPE_HIDDEN;
    }

    /**
     * The session of a shown ad view in this pass, or null for any other view.
     */
    public String a(View view) {
        lastAdView = view;
        return adViews.get(view);
    }

    /**
     * The ad view last asked about in a(View) is in the snapshot: it is not reported again in
     * this pass.
     */
    public void e() {
        adViews.remove(lastAdView);
    }

    /**
     * The sessions whose shown ad views lie inside view, or null if none do.
     */
    public ArrayList<String> b(View view) {
        return containers.get(view);
    }

    /**
     * The sessions whose ad view is in a window: they get the view report.
     */
    public HashSet<String> b() {
        return inWindow;
    }

    /**
     * The sessions whose ad view is shown: they get the impression report.
     */
    public HashSet<String> a() {
        return shown;
    }

    /**
     * Ends a pass.
     */
    public void d() {
        inWindow.clear();
        shown.clear();
        adViews.clear();
        containers.clear();
        lastAdView = null;
    }
}
