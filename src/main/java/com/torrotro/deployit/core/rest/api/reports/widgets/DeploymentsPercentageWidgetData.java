/*
 * Reports one line per outcome for the deployments created in the range, giving its count and its
 * share of all those deployments as a percentage.
 */
package com.torrotro.deployit.core.rest.api.reports.widgets;

import com.torrotro.deployit.core.api.dto.Report;
import com.torrotro.deployit.core.rest.api.reports.ReportUtils;
import com.torrotro.deployit.task.archive.ArchivedTask;
import com.torrotro.deployit.task.archive.JcrTaskArchive;

import java.util.List;

import org.joda.time.DateTime;

public class DeploymentsPercentageWidgetData extends DashboardWidgetBase {

	public DeploymentsPercentageWidgetData(JcrTaskArchive taskArchive) {
		super(taskArchive);
	}

	@Override
	public Report getReport(DateTime begin, DateTime end) {
		List<ArchivedTask> tasks = taskArchive.searchTasksWithoutLoadingSteps(deploymentsBetween(begin, end));
		Report report = new Report();
		ReportUtils.countOutcomes(tasks).forEach((status, count) -> {
			Report.ReportLine line = report.addLine();
			line.addValue("status", status);
			// The share is of the whole list, so 2 of 8 gives 25. With no tasks the total is zero
			// and getPercentage yields 0.
			line.addValue("percentage", format(getPercentage(count, tasks.size())));
			line.addValue("numOfDeployments", count);
		});
		return report;
	}
}
