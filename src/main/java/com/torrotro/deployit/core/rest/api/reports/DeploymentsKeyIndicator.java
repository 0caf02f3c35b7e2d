/*
 * Summarises archived tasks as four indicators on one report line. report() searches with the
 * inherited parameters and fills a single line. Subclasses call addIndicators once per group of
 * tasks, or override it.
 */
package com.torrotro.deployit.core.rest.api.reports;

import com.torrotro.deployit.core.api.dto.Report;
import com.torrotro.deployit.engine.api.execution.TaskExecutionState;
import com.torrotro.deployit.task.TaskMetadata;
import com.torrotro.deployit.task.TaskType;
import com.torrotro.deployit.task.archive.ArchivedTask;
import com.torrotro.deployit.task.archive.JcrTaskArchive;

import java.util.List;
import java.util.stream.Collectors;

public class DeploymentsKeyIndicator extends TaskArchiveReport {

    public DeploymentsKeyIndicator(JcrTaskArchive taskArchive) {
        super(taskArchive);
    }

    public Report report() {
        Report report = new Report();
        addIndicators(report.addLine(), taskArchive.searchTasksWithoutLoadingSteps(getSearchParameters()));
        return report;
    }

    protected void addIndicators(Report.ReportLine line, List<ArchivedTask> tasks) {
        List<ArchivedTask> done = tasks.stream().filter(task -> task.getState() == TaskExecutionState.DONE).collect(Collectors.toList());
        line.addValue("deployments", tasks.size());
        // Gives an integer percentage rounded down, and 0 when there are no tasks. For example, 2
        // done of 3 gives 200 / 3 = 66.
        line.addValue("successRate", tasks.isEmpty() ? 0 : done.size() * 100 / tasks.size());
        // Counts as a rollback any task whose taskType metadata equals ROLLBACK, whatever its
        // state.
        line.addValue("rollbacks", tasks.stream().filter(task -> TaskType.ROLLBACK.name().equals(TaskMetadata.getMetadata(task, "taskType"))).count());
        // Only done tasks are averaged. The average is cast to long before dividing, so durations
        // of 1500 and 2600 ms average 2050, which gives 2 seconds. With no done tasks the value is
        // 0.
        line.addValue("averageDurationSecs", (long) done.stream().mapToLong(ReportUtils::duration).average().orElse(0) / 1000);
    }
}
