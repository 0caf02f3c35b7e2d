/*
 * Builds a report with one line per archived task that matches the inherited search parameters,
 * without loading the tasks' steps. Each line holds that task's values for a fixed list of
 * metadata keys.
 */
package com.torrotro.deployit.core.rest.api.reports;

import com.torrotro.deployit.core.api.dto.Report;
import com.torrotro.deployit.task.archive.JcrTaskArchive;

public class TaskReport extends TaskArchiveReport {

    private final String[] metadataKeys;

    public TaskReport(JcrTaskArchive taskArchive) {
        // These four metadata keys become the default columns, in this order.
        this(taskArchive, "application", "version", "environment", "taskType");
    }

    protected TaskReport(JcrTaskArchive taskArchive, String... metadataKeys) {
        super(taskArchive);
        this.metadataKeys = metadataKeys;
    }

    public Report report() {
        Report report = new Report();
        taskArchive.searchTasksWithoutLoadingSteps(getSearchParameters()).forEach(task -> ReportUtils.addTaskLine(report, task, metadataKeys));
        return report;
    }
}
