/*
 * Lists up to five completed deployments from the range, longest first. Each line shows the
 * application, environment, version, task id and duration in minutes and seconds.
 */
package com.torrotro.deployit.core.rest.api.reports.widgets;

import com.torrotro.deployit.core.api.dto.Report;
import com.torrotro.deployit.core.rest.api.reports.ReportUtils;
import com.torrotro.deployit.task.TaskMetadata;
import com.torrotro.deployit.task.archive.JcrTaskArchive;

import java.util.Comparator;
import java.util.stream.Stream;

import org.joda.time.DateTime;

public class Top5LongestRunningDeployments extends DashboardWidgetBase {

	public Top5LongestRunningDeployments(JcrTaskArchive taskArchive) {
		super(taskArchive);
	}

	@Override
	public Report getReport(DateTime begin, DateTime end) {
		Report report = new Report();
		taskArchive.searchTasksWithoutLoadingSteps(deploymentsBetween(begin, end).thatCompleted()).stream()
				.sorted(Comparator.comparingLong(ReportUtils::duration).reversed()).limit(5).forEach(task -> {
			Report.ReportLine line = report.addLine();
			Stream.of("application", "environment", "version").forEach(key -> line.addValue(key, TaskMetadata.getMetadata(task, key)));
			line.addValue("taskId", task.getId());
			// Duration is computed again for display, so 3725000 ms shows as 62:05.
			line.addValue("deploymentTime", formatToMinsAndSecs(ReportUtils.duration(task)));
		});
		return report;
	}
}
