/**
 * Stand-in for the platform's kd.bos.schedule.executor.AbstractTask: a scheduled job. Its progress and
 * custom-data feedback are recorded on the task and printed as "taskProgress" / "taskCustomData" events.
 */
package kd.bos.schedule.executor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import stub.Events;

public abstract class AbstractTask {
    private final List<Map<String, Object>> progress = Collections.synchronizedList(new ArrayList<>());
    private final List<Map<String, Object>> customData = Collections.synchronizedList(new ArrayList<>());

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    protected void feedbackProgress(int percent, String desc, Map<String, Object> data) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("task", getClass().getSimpleName());
        entry.put("progress", percent);
        entry.put("desc", desc);
        entry.put("customData", data == null ? null : new LinkedHashMap<>(data));
        progress.add(entry);
        Events.emit("taskProgress", entry);
    }

    protected void feedbackCustomdata(Map<String, Object> data) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("task", getClass().getSimpleName());
        entry.put("customData", data == null ? null : new LinkedHashMap<>(data));
        customData.add(entry);
        Events.emit("taskCustomData", entry);
    }

    /** Stand-in support: the progress feedback so far ({task, progress, desc, customData}), oldest first. */
    public List<Map<String, Object>> getProgressFeedback() {
        synchronized (progress) {
            return new ArrayList<>(progress);
        }
    }

    /** Stand-in support: the custom-data feedback so far ({task, customData}), oldest first. */
    public List<Map<String, Object>> getCustomDataFeedback() {
        synchronized (customData) {
            return new ArrayList<>(customData);
        }
    }
}
