/*
 * Collects view data on a main-thread polling loop and turns it into reports that run in order on
 * a background thread. start posts flushRunnable at once and pollRunnable every 200 ms until
 * stopPolling clears pollHandler, which doubles as the running flag. Each flush walks the view
 * tree with a ViewDataBuilder that calls back visitView, then passes the JSON, with copies of the
 * session id sets, to ReportScheduler. Its TaskQueue runs one task at a time, and each finished
 * task publishes its result to the AdRegistry entries whose ids it holds.
 */
package app.impression;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import app.measurement.TimeUtil;
import app.measurement.registry.AdRegistry;
import app.measurement.session.AdListenerEntry;
import app.measurement.util.JsonUtils;
import app.measurement.util.ViewChecker;
import app.measurement.viewdata.ViewDataBuilder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Serves as the visitor that ViewDataBuilder.traverse is given for each view.
 */
public final class ImpressionTracker implements ViewDataBuilder.ViewVisitor {
    /**
     * Used by flush to queue its work on the main thread.
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Non-null exactly while polling runs. start and each poll tick test it.
     */
    public static Handler pollHandler = null;
    /**
     * The one shared tracker. flushRunnable always flushes this object, whichever instance start
     * was called on.
     */
    public static ImpressionTracker instance = new ImpressionTracker();
    public static final Runnable flushRunnable = new Runnable() {
        @Override
        public final void run() {
            ImpressionTracker.flushImpressions(ImpressionTracker.getInstance());
        }
    };
    // Re-posts the flush and schedules itself again every 200 ms while polling is active.
    public static final Runnable pollRunnable = new Runnable() {
        @Override
        public final void run() {
            // The handler is reread on each tick, so once stopPolling has nulled it the loop ends.
            Handler handler = ImpressionTracker.getPollHandler();
            if (handler != null) {
                handler.post(ImpressionTracker.getFlushRunnable());
                handler.postDelayed(ImpressionTracker.getPollRunnable(), 200);
            }
        }
    };
    /**
     * Reset at each flush and counted up for every trackable, non-hidden view visited.
     */
    public int viewCount;
    public com.startapp.android.publish.adsCommon.n.a viewStore;
    public com.startapp.android.publish.adsCommon.k.a builderFactory;
    public ReportScheduler reportScheduler;

    /**
     * Each instance owns its own TaskQueue and therefore its own single-thread executor.
     */
    public ImpressionTracker() {
        this.viewStore = new com.startapp.android.publish.adsCommon.n.a();
        this.builderFactory = new com.startapp.android.publish.adsCommon.k.a();
        this.reportScheduler = new ReportScheduler(new TaskQueue());
    }

    /**
     * Only trackable views whose type from viewStore is not TYPE_HIDDEN are described, and the
     * view's JSON is merged into the parent's. If a session id is found for the view, it is
     * written in and the children are not visited. Otherwise any list found is added, and the
     * children are walked with this tracker handed back as the visitor.
     */
    @Override
    public final void visitView(View view, ViewDataBuilder viewDataBuilder, JSONObject json) {
        boolean handled;
        if (ViewChecker.isTrackable(view)) {
            int viewType = this.viewStore.c(view);
            if (viewType != ViewType.TYPE_HIDDEN) {
                JSONObject childJson = viewDataBuilder.build(view);
                JsonUtils.merge(json, childJson);
                String sessionId = this.viewStore.a(view);
                if (sessionId == null) {
                    handled = false;
                } else {
                    JsonUtils.putString(childJson, sessionId);
                    this.viewStore.e();
                    handled = true;
                }
                if (!handled) {
                    ArrayList<String> list = this.viewStore.b(view);
                    if (list != null) {
                        JsonUtils.putList(childJson, list);
                    }
                    traverseChildren(view, viewDataBuilder, childJson, viewType);
                }
                this.viewCount++;
                return;
            }
        }
    }

    public final void traverseChildren(View view, ViewDataBuilder viewDataBuilder, JSONObject json, int viewType) {
        // Children of impression-type views are traversed with the last flag set, and all others
        // without it.
        viewDataBuilder.traverse(view, json, this, viewType == ViewType.TYPE_IMPRESSION);
    }

    /**
     * Builds and queues this tick's reports, all stamped with one timestamp. A view report is
     * queued when viewStore.b has entries, then either an impression report when viewStore.a has
     * entries or a FlushTask otherwise, and the FIFO queue keeps that order.
     */
    public static void flushImpressions(ImpressionTracker impressionTracker) {
        impressionTracker.viewCount = 0;
        impressionTracker.viewStore.c();
        double currentTime = TimeUtil.currentTime();
        ViewDataBuilder builder = impressionTracker.builderFactory.b();
        if (impressionTracker.viewStore.b().size() > 0) {
            JSONObject viewJson = builder.build(null);
            impressionTracker.reportScheduler.scheduleView(viewJson, impressionTracker.viewStore.b(), currentTime);
        }
        if (impressionTracker.viewStore.a().size() > 0) {
            JSONObject impressionJson = builder.build(null);
            // Traversal starts from a null root. The visits fill impressionJson.
            impressionTracker.traverseChildren(null, builder, impressionJson, ViewType.TYPE_IMPRESSION);
            JsonUtils.complete(impressionJson);
            impressionTracker.reportScheduler.scheduleImpression(impressionJson, impressionTracker.viewStore.a(), currentTime);
        } else {
            // With no impression to report, the FlushTask clears the last reported JSON so that
            // the next impression is not dropped as a repeat.
            impressionTracker.reportScheduler.scheduleFlush();
        }
        impressionTracker.viewStore.d();
    }

    /**
     * Ends polling and then, from the main thread, queues a FlushTask behind any reports already
     * waiting.
     */
    public final void flush() {
        stopPolling();
        final ImpressionTracker tracker = this;
        mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                ImpressionTracker.getReportScheduler(tracker).scheduleFlush();
            }
        });
    }

    public final void stop() {
        stopPolling();
    }

    /**
     * Only pollRunnable is removed. Nulling the handler is what lets a later start begin a new
     * loop.
     */
    public static void stopPolling() {
        if (pollHandler != null) {
            pollHandler.removeCallbacks(pollRunnable);
            pollHandler = null;
        }
    }

    /**
     * Starting twice has no effect. The first flush runs as soon as the main thread is free, and
     * polling follows 200 ms later.
     */
    public final void start() {
        if (pollHandler == null) {
            pollHandler = new Handler(Looper.getMainLooper());
            pollHandler.post(flushRunnable);
            pollHandler.postDelayed(pollRunnable, 200);
        }
    }

    public static ReportScheduler getReportScheduler(ImpressionTracker impressionTracker) {
        return impressionTracker.reportScheduler;
    }

    public static ImpressionTracker getInstance() {
        return instance;
    }

    public static Handler getPollHandler() {
        return pollHandler;
    }

    public static Runnable getFlushRunnable() {
        return flushRunnable;
    }

    public static Runnable getPollRunnable() {
        return pollRunnable;
    }

    // Background task that reports its result to a listener once finished.
    public abstract static class ReportTask extends AsyncTask {
        public Listener listener;
        public final JsonHolder holder;

        public ReportTask(JsonHolder holder) {
            this.holder = holder;
        }

        public final void setListener(Listener listener) {
            this.listener = listener;
        }

        /**
         * Subclasses must call this after their own work. The listener is how TaskQueue learns to
         * start the next task, so skipping it stalls the queue.
         */
        public void onResult(String result) {
            Listener listener = this.listener;
            if (listener != null) {
                listener.onComplete();
            }
        }

        /**
         * An AsyncTask can run only once, so each report needs a new task object.
         */
        public final void start(ThreadPoolExecutor executor) {
            executeOnExecutor(executor);
        }

        /**
         * Runs on the main thread after doInBackground and passes its string result on.
         */
        @Override
        public void onPostExecute(Object result) {
            onResult((String) result);
        }

        public interface JsonHolder {
            JSONObject getJson();

            void setJson(JSONObject json);
        }

        public interface Listener {
            void onComplete();
        }
    }

    public abstract static class JsonReportTask extends ReportTask {
        public final HashSet<String> sessionIds;
        public final JSONObject json;
        public final double timestamp;

        public JsonReportTask(ReportTask.JsonHolder holder, HashSet<String> ids, JSONObject json, double timestamp) {
            super(holder);
            // The ids are copied, so later changes to the caller's set do not change which entries
            // this report reaches. The JSON itself is kept as given.
            this.sessionIds = new HashSet<>(ids);
            this.json = json;
            this.timestamp = timestamp;
        }
    }

    // Runs queued tasks one at a time on a single-thread executor.
    public static final class TaskQueue implements ReportTask.Listener {
        /**
         * Tasks wait here in FIFO order, and current is non-null only while one is running.
         */
        public final ArrayDeque<ReportTask> pending = new ArrayDeque<>();
        public ReportTask current = null;
        public final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();
        /**
         * One core thread and one maximum, and enqueue submits one task at a time, so the holder's
         * reads and writes happen in queue order.
         */
        public final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1L, TimeUnit.SECONDS, workQueue);

        @Override
        public final void onComplete() {
            current = null;
            // Called from onPostExecute on the main thread, so the next task starts only after the
            // previous one's results are published.
            startNext();
        }

        public final void enqueue(ReportTask task) {
            task.setListener(this);
            pending.add(task);
            if (current == null) {
                startNext();
            }
        }

        public final void startNext() {
            // An empty queue gives null, which leaves current null so that the next enqueue starts
            // at once.
            ReportTask task = pending.poll();
            current = task;
            if (task != null) {
                task.start(executor);
            }
        }
    }

    public static final class FlushTask extends ReportTask {
        @Override
        public final Object doInBackground(Object[] params) {
            // Forgets the last impression JSON. The result is null, so only the listener is
            // notified.
            holder.setJson(null);
            return null;
        }

        public FlushTask(ReportTask.JsonHolder holder) {
            super(holder);
        }
    }

    public static final class ViewReportTask extends JsonReportTask {
        /**
         * Each registry entry whose id was captured gets the serialized view JSON with the tick's
         * timestamp, and then the queue is released.
         */
        @Override
        public final void onResult(String result) {
            AdRegistry registry = AdRegistry.getInstance();
            if (registry != null) {
                for (AdListenerEntry entry : registry.getEntries()) {
                    if (sessionIds.contains(entry.getId())) {
                        entry.getPublisher().publishView(result, timestamp);
                    }
                }
            }
            super.onResult(result);
        }

        @Override
        public final Object doInBackground(Object[] params) {
            return json.toString();
        }

        public ViewReportTask(ReportTask.JsonHolder holder, HashSet<String> ids, JSONObject json, double timestamp) {
            super(holder, ids, json, timestamp);
        }

        @Override
        public final void onPostExecute(Object result) {
            onResult((String) result);
        }
    }

    public static final class ImpressionReportTask extends JsonReportTask {
        @Override
        public final void onResult(String result) {
            // An empty or null result marks a repeat, so nothing is published, but super still
            // releases the queue.
            if (!TextUtils.isEmpty(result)) {
                AdRegistry registry = AdRegistry.getInstance();
                if (registry != null) {
                    for (AdListenerEntry entry : registry.getEntries()) {
                        if (sessionIds.contains(entry.getId())) {
                            entry.getPublisher().publishImpression(result, timestamp);
                        }
                    }
                }
            }
            super.onResult(result);
        }

        // Skips reporting when the JSON equals the last one reported.
        @Override
        public final Object doInBackground(Object[] params) {
            // For example, when two ticks produce equivalent JSON, the second returns null and
            // stores nothing. A FlushTask in between clears the held copy, so the same JSON would
            // then be reported again.
            if (JsonUtils.isEquivalent(json, holder.getJson())) {
                return null;
            }
            holder.setJson(json);
            return json.toString();
        }

        public ImpressionReportTask(ReportTask.JsonHolder holder, HashSet<String> ids, JSONObject json, double timestamp) {
            super(holder, ids, json, timestamp);
        }

        @Override
        public final void onPostExecute(Object result) {
            onResult((String) result);
        }
    }
}
