/*
 * Receives each archived task found by a search, one call per task, in start-date order.
 */
package com.torrotro.deployit.task.archive;

public interface TaskCallback {

    void doWithTask(ArchivedTask task);
}
