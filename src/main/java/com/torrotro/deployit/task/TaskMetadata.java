/*
 * Looks up one entry of a task's metadata by key, as the search criteria do.
 */
package com.torrotro.deployit.task;

import com.torrotro.deployit.engine.api.execution.TaskState;

public class TaskMetadata {

    public static String getMetadata(TaskState task, String key) {
        return task.getMetadata().get(key);
    }
}
