/*
 * Groups tasks into rows by the values of the chosen keys and runs each function over the tasks of
 * a row.
 */
package com.torrotro.deployit.jcr.grouping;

import com.torrotro.deployit.engine.api.execution.TaskState;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A row per group of tasks with the same values of the keys (state, failureCount or metadata), and the functions' results. */
public record GroupBy(List<String> keys, Function[] functions) {

    public Collection<Map<String, Object>> group(Collection<? extends TaskState> tasks) {
        // Maps are equal when their contents are equal, so tasks with the same key values land on
        // the same row. The LinkedHashMap keeps rows in the order their first task appears.
        Map<Map<String, Object>, Map<String, Object>> rows = new LinkedHashMap<>();
        for (TaskState task : tasks) {
            Map<String, Object> group = new LinkedHashMap<>();
            // A key named state or failureCount reads that task field; any other key reads the
            // task's metadata. A missing metadata entry is stored as null, and tasks that lack the
            // entry group together.
            keys.forEach(key -> group.put(key, switch (key) {
                case "state" -> task.getState();
                case "failureCount" -> task.getFailureCount();
                default -> task.getMetadata().get(key);
            }));
            // LinkedHashMap::new here is the copy constructor, so a new row starts with the
            // group's key values. For keys [state] and Count("count"), tasks in states DONE,
            // FAILED, DONE give the rows {state=DONE, count=2} and {state=FAILED, count=1}.
            Map<String, Object> row = rows.computeIfAbsent(group, LinkedHashMap::new);
            for (Function function : functions) {
                // Each function receives the value it returned for this row's previous task, or
                // null for the row's first task.
                row.put(function.getName(), function.apply(row.get(function.getName()), task));
            }
        }
        return rows.values();
    }
}
