/*
 * Holds the last impression JSON reported and turns each schedule call into a task on one shared
 * TaskQueue, so tasks run in the order they were scheduled.
 */
package app.impression;

import app.impression.ImpressionTracker.FlushTask;
import app.impression.ImpressionTracker.ImpressionReportTask;
import app.impression.ImpressionTracker.TaskQueue;
import app.impression.ImpressionTracker.ViewReportTask;
import app.impression.ImpressionTracker.ReportTask.JsonHolder;

import java.util.HashSet;

import org.json.JSONObject;

public final class ReportScheduler implements JsonHolder {
    /**
     * Set by ImpressionReportTask after each new report and cleared by FlushTask.
     */
    public JSONObject json;
    public final TaskQueue queue;

    public ReportScheduler(TaskQueue taskQueue) {
        this.queue = taskQueue;
    }

    @Override
    public final JSONObject getJson() {
        return this.json;
    }

    @Override
    public final void setJson(JSONObject json) {
        this.json = json;
    }

    /**
     * The scheduler itself is passed as the task's holder.
     */
    public final void scheduleImpression(JSONObject json, HashSet<String> sessionIds, double timestamp) {
        TaskQueue taskQueue = this.queue;
        taskQueue.enqueue(new ImpressionReportTask(this, sessionIds, json, timestamp));
    }

    public final void scheduleFlush() {
        TaskQueue taskQueue = this.queue;
        taskQueue.enqueue(new FlushTask(this));
    }

    public final void scheduleView(JSONObject json, HashSet<String> sessionIds, double timestamp) {
        TaskQueue taskQueue = this.queue;
        taskQueue.enqueue(new ViewReportTask(this, sessionIds, json, timestamp));
    }
}
