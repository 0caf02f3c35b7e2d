/*
 * Builds one report line per month of the range, each holding the month key and the outcome counts
 * of deployments grouped by the month of their completion. Tasks are fetched once and grouped,
 * then laid over the full month list from initializeMap, so months without deployments still get a
 * line.
 */
package com.torrotro.deployit.core.rest.api.reports.widgets;

import com.torrotro.deployit.core.api.dto.Report;
import com.torrotro.deployit.core.rest.api.reports.ReportUtils;
import com.torrotro.deployit.task.archive.ArchivedTask;
import com.torrotro.deployit.task.archive.JcrTaskArchive;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.joda.time.DateTime;

/** The deployment outcomes per month of completion. */
public class DeploymentTrendsWidget extends DashboardWidgetBase {

	public DeploymentTrendsWidget(JcrTaskArchive taskArchive) {
		super(taskArchive);
	}

	@Override
	public Report getReport(DateTime begin, DateTime end) {
		// Groups by completion date, but only the keys that initializeMap produces for the range
		// are reported.
		Map<String, List<ArchivedTask>> tasksPerMonth = taskArchive.searchTasksWithoutLoadingSteps(deploymentsBetween(begin, end)).stream()
				.collect(Collectors.groupingBy(task -> monthFormat.print(task.getCompletionDate())));
		Report report = new Report();
		// A month with no tasks is counted from an empty list rather than skipped, and lines
		// follow the month order of the LinkedHashMap.
		initializeMap(begin, end, month -> ReportUtils.countOutcomes(tasksPerMonth.getOrDefault(month, List.of()))).forEach((month, counts) -> {
			Report.ReportLine line = report.addLine();
			line.addValue("month", month);
			counts.forEach(line::addValue);
		});
		return report;
	}
}
