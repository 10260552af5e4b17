/*
 * Robolectric tests of how ImpressionTracker turns a registered, laid-out ad view into reports. A
 * stub publisher records every view and impression report in one list, and the tests assert on
 * that list's size and order. setUp installs fresh tracker and registry singletons before each
 * test. drain runs whatever is posted to the main looper, then waits until the report queue has no
 * current task. A pass produces a view report and an impression report, and the impression repeats
 * only after a flush. Hidden views stay out of the snapshot, JSON comparison ignores key order,
 * and scheduled reports run in the order they were called.
 */
package app.impression;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.drasator.autocallrecorder.AppStartTest;

import app.measurement.registry.AdRegistry;
import app.measurement.session.AdListenerEntry;
import app.measurement.util.JsonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ImpressionTrackerTest {
    /**
     * Holds each report prefixed with its kind, in arrival order, so tests can check both which
     * reports were sent and their sequence.
     */
    private final List<String> reports = new ArrayList<>();
    private final AdListenerEntry.Publisher publisher = new AdListenerEntry.Publisher() {
        @Override
        public void publishView(String json, double timestamp) {
            reports.add("view " + json);
            System.out.println("view report: " + json);
        }

        @Override
        public void publishImpression(String json, double timestamp) {
            reports.add("impression " + json);
            System.out.println("impression report: " + json);
        }
    };
    private ImpressionTracker tracker;

    @Before
    public void setUp() {
        // Replacing both static instances keeps registrations and tracker state from one test out
        // of the next.
        tracker = ImpressionTracker.instance = new ImpressionTracker();
        AdRegistry.instance = new AdRegistry();
    }

    @After
    public void tearDown() {
        // Runs even for tests that never call start().
        tracker.stop();
    }

    @Test
    public void reportsShownAdAndRepeatsImpressionOnlyAfterFlush() throws Exception {
        showAd("s1");
        tracker.start();
        drain();
        // The first pass after start sends one view report and then one impression report.
        assertEquals(2, reports.size());
        assertTrue(reports.get(0).startsWith("view {"));
        assertTrue(reports.get(1).startsWith("impression {"));
        assertTrue(reports.get(1).contains("\"adSessionId\":\"s1\""));

        // The next pass finds the same snapshot: only the view report goes out.
        ShadowLooper.idleMainLooper(200, MILLISECONDS);
        drain();
        assertEquals(3, reports.size());
        assertTrue(reports.get(2).startsWith("view {"));

        // After the flush, a second start sends an impression identical to the first. The count
        // reaches 5 from 2 on the first pass, 1 on the 200 ms pass and 2 on this one, and report 4
        // equals report 1.
        tracker.flush();
        drain();
        tracker.start();
        drain();
        assertEquals(5, reports.size());
        assertEquals(reports.get(1), reports.get(4));
    }

    @Test
    public void leavesHiddenViewsOutOfSnapshot() throws Exception {
        View ad = showAd("s1");
        FrameLayout frame = (FrameLayout) ad.getParent();
        View hidden = new View(frame.getContext());
        hidden.setVisibility(View.INVISIBLE);
        frame.addView(hidden, new FrameLayout.LayoutParams(100, 100));
        // Gives the added view a layout pass before the tree is walked.
        ShadowLooper.idleMainLooper(100, MILLISECONDS);

        JSONObject json = new JSONObject();
        tracker.viewStore.c();
        // Calls the traversal directly, with no scheduler, so its JSON can be inspected. Of the
        // frame's two children, only the visible ad is listed.
        tracker.traverseChildren(frame, tracker.builderFactory.b(), json, ViewType.TYPE_IMPRESSION);
        tracker.viewStore.d();
        JSONArray children = json.getJSONArray("childViews");
        assertEquals(1, children.length());
        assertEquals("s1", children.getJSONObject(0).getString("adSessionId"));
    }

    @Test
    public void comparesJsonByContentNotOrder() throws Exception {
        JSONObject json = new JSONObject("{\"x\":1,\"childViews\":[{\"y\":2}]}");
        assertTrue(JsonUtils.isEquivalent(json, new JSONObject("{\"childViews\":[{\"y\":2}],\"x\":1}")));
        assertFalse(JsonUtils.isEquivalent(json, new JSONObject("{\"x\":1,\"childViews\":[{\"y\":3}]}")));
        assertFalse(JsonUtils.isEquivalent(json, null));
        assertTrue(JsonUtils.isEquivalent(null, null));
    }

    @Test
    public void runsReportsInCallOrder() throws Exception {
        // A view that was never laid out is enough here, because the scheduler is handed JSON
        // directly rather than snapshots.
        AdRegistry.getInstance().register("s1", new View(RuntimeEnvironment.getApplication()), publisher);
        HashSet<String> ids = new HashSet<>(Arrays.asList("s1"));
        ReportScheduler scheduler = tracker.reportScheduler;
        scheduler.scheduleImpression(new JSONObject("{\"n\":1}"), ids, 0);
        scheduler.scheduleView(new JSONObject("{\"n\":2}"), ids, 0);
        // Without the flush running in between, the repeated impression would be dropped.
        scheduler.scheduleFlush();
        scheduler.scheduleImpression(new JSONObject("{\"n\":1}"), ids, 0);
        drain();
        assertEquals(Arrays.asList("impression {\"n\":1}", "view {\"n\":2}", "impression {\"n\":1}"), reports);
    }

    // An activity showing a 300x250 ad view, laid out and registered for sessionId.
    private View showAd(String sessionId) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        View ad = new View(activity);
        frame.addView(ad, new FrameLayout.LayoutParams(300, 250));
        activity.setContentView(frame);
        ShadowLooper.idleMainLooper(100, MILLISECONDS);
        AdRegistry.getInstance().register(sessionId, ad, publisher);
        return ad;
    }

    // Runs posted work until the report queue is empty: the tasks run on the queue's own thread
    // and post their results to the main looper.
    private void drain() throws InterruptedException {
        // drain treats a null current task as meaning the queue has finished its work.
        ImpressionTracker.TaskQueue queue = tracker.reportScheduler.queue;
        // Idling the main looper first runs anything already posted before the wait on the queue
        // starts.
        shadowOf(Looper.getMainLooper()).idle();
        AppStartTest.waitUntil(() -> queue.current == null);
    }
}
