/*
 * The constructor fixes the filter on the inherited search parameters once. createReport runs that
 * search without loading steps, filters the tasks in memory and writes one line per task it keeps.
 * Each line holds the common columns from ReportUtils.addTaskLine, with controlTaskTargetCI right
 * after taskId and description last.
 */
package com.torrotro.deployit.core.rest.api.reports;

import com.torrotro.deployit.core.api.dto.Report;
import com.torrotro.deployit.security.permission.PermissionHandler;
import com.torrotro.deployit.task.TaskMetadata;
import com.torrotro.deployit.task.TaskType;
import com.torrotro.deployit.task.archive.JcrTaskArchive;

import java.util.EnumSet;

import org.joda.time.DateTime;

/** The control tasks but cloud tasks created in a range, either end open, whose target CI (or null) the handler allows. */
public class ControlTasksReport extends TaskArchiveReport {

    private final PermissionHandler permissionHandler;

    public ControlTasksReport(JcrTaskArchive taskArchive, DateTime begin, DateTime end, PermissionHandler permissionHandler) {
        super(taskArchive);
        this.permissionHandler = permissionHandler;
        getSearchParameters().thatAreOfType(EnumSet.of(TaskType.CONTROL)).createdBetween(begin, end);
    }

    public Report createReport() {
        Report report = new Report();
        taskArchive.searchTasksWithoutLoadingSteps(getSearchParameters()).stream()
                .filter(task -> TaskMetadata.getMetadata(task, "cloudOperation") == null && permissionHandler.hasPermission(TaskMetadata.getMetadata(task, "controlTaskTargetCI")))
                .forEach(task -> ReportUtils.addTaskLine(report, task, "controlTaskTargetCI").addValue("description", task.getDescription()));
        return report;
    }
}
