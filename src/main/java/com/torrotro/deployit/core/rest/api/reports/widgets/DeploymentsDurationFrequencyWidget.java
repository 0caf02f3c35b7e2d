package com.torrotro.deployit.core.rest.api.reports.widgets;

import com.google.common.collect.Lists;
import com.torrotro.deployit.core.api.dto.Report;
import com.torrotro.deployit.core.rest.api.reports.ReportUtils;
import com.torrotro.deployit.engine.api.execution.TaskState;
import com.torrotro.deployit.task.ArchivedTaskSearchParameters;
import com.torrotro.deployit.task.TaskType;
import com.torrotro.deployit.task.archive.ArchivedTask;
import com.torrotro.deployit.task.archive.JcrTaskArchive;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

/**
 * Retrieves task frequency data, grouped by task duration.
 *
 * The resulting {@link Report} object has the following <code>ReportLines</code>:
 *
 * <ul>
 *   <li><code>interval</code> - the task duration time frame</li>
 *   <li><code>deploymentPercent</code> - the percentage of tasks in this interval</li>
 *   <li><code>numOfDeployment</code> - the actual number of tasks in this interval</li>
 * </ul>
 */
public class DeploymentsDurationFrequencyWidget extends DashboardWidgetBase {

	private static final String INTERVAL = "interval";
	private static final String DEPLOYMENT_PERCENT = "deploymentPercent";
	private static final String NUM_OF_DEPLOYMENT = "numOfDeployment";
	/**
	 * English symbols keep the decimal separator a dot whatever the server locale. "#.##" prints
	 * at most two fraction digits.
	 */
	private final DecimalFormat format = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH));

	public DeploymentsDurationFrequencyWidget(JcrTaskArchive taskArchive) {
		super(taskArchive);
	}

	@Override
	public Report getReport(DateTime begin, DateTime end) {
		final ArchivedTaskSearchParameters sp = cloneSearchParameters().createdBetween(begin, end).thatCompleted().thatAreOfType(EnumSet.of(TaskType.INITIAL, TaskType.UNDEPLOY, TaskType.UPGRADE));
		Collection<ArchivedTask> foundTasks = taskArchive.searchTasksWithoutLoadingSteps(sp);
		// With no tasks, the result is a report without lines; this also keeps mean from dividing
		// by zero.
		if (foundTasks.size() == 0) {
			return new Report();
		} else {
			return generateReport(foundTasks);
		}
	}

	private Report generateReport(Collection<ArchivedTask> foundTasks) {
		long mean = mean(foundTasks);
		long standardDeviation = standardDeviation(mean, foundTasks);
		List<Long> clusterLimits = clusterLimits(mean, standardDeviation);
		return createDetails(foundTasks, clusterLimits);
	}

	/** Returns the arithmetic mean of all tasks executed in the provided set */
	private static long mean(Collection<ArchivedTask> tasks) {
		long total = 0;
		for (TaskState taskState : tasks) {
			total += ReportUtils.duration(taskState);
		}
		// Integer division truncates, so the mean is whole milliseconds rounded down.
		return total / tasks.size();
	}

	/** Returns the standard deviation for all tasks executed in the provided set */
	private static long standardDeviation(long mean, Collection<ArchivedTask> tasks) {
		// This is the sample deviation (divided by n-1), and the division is done in longs before
		// the square root. A single task gives 0.
		if (tasks.size() > 1) {
			long total = 0;
			for (TaskState taskState : tasks) {
				long distance = ReportUtils.duration(taskState) - mean;
				total += distance * distance;
			}
			return (long) Math.sqrt(total / (tasks.size() - 1));
		} else {
			return 0;
		}
	}

	/** Returns the defined cluster limits via mean and standard deviation for all tasks executed in the provided set */
	private static List<Long> clusterLimits(long mean, long standardDeviation) {
		// Limits are built in ascending order, which cluster relies on. For mean 100000 and
		// deviation 80000: the mean minus twice the deviation is negative and skipped, giving
		// 20000, 100000, 180000, 260000. A deviation of 0 leaves only the mean.
		List<Long> clusterLimits = Lists.newArrayList();
		if (standardDeviation > 0 && (mean - standardDeviation - standardDeviation) > 0) {
			clusterLimits.add(mean - standardDeviation - standardDeviation);
		}
		if (standardDeviation > 0 && (mean - standardDeviation) > 0) {
			clusterLimits.add(mean - standardDeviation);
		}
		clusterLimits.add(mean);
		if (standardDeviation > 0) {
			clusterLimits.add(mean + standardDeviation);
			clusterLimits.add(mean + standardDeviation + standardDeviation);
		}
		return clusterLimits;
	}

	// for each of the provided cluster limits, the method checks how many tasks belong to that category
	// and calculates the percentage of tasks belonging to each category
	private Report createDetails(Collection<ArchivedTask> tasks, List<Long> clusterLimits) {

		Report report = new Report();

		int[] clusters = cluster(tasks, clusterLimits);
		int totalDeployments = tasks.size();

		// With one task the deviation is 0 and the only limit is the mean, which equals that
		// task's duration. The task therefore falls in the last bucket, and only the ">" line is
		// emitted.
		if (totalDeployments > 1){
			Report.ReportLine firstLine = report.addLine();
			firstLine.addValue(INTERVAL, "<" + formatToMinsAndSecs(clusterLimits.get(0)));
			firstLine.addValue(DEPLOYMENT_PERCENT, format.format(getPercentage(clusters[0], totalDeployments)));
			firstLine.addValue(NUM_OF_DEPLOYMENT, format.format(clusters[0]));
		}

		// Line i counts tasks with a duration from limit i-1 up to but not including limit i.
		for (int i = 1; i < clusterLimits.size(); i++) {
			Report.ReportLine line = report.addLine();
			line.addValue(INTERVAL, formatToMinsAndSecs(clusterLimits.get(i - 1)) + " - " + formatToMinsAndSecs(clusterLimits.get(i)));
			line.addValue(DEPLOYMENT_PERCENT, format.format(getPercentage(clusters[i], totalDeployments)));
			line.addValue(NUM_OF_DEPLOYMENT, format.format(clusters[i]));
		}

		Report.ReportLine lastLine = report.addLine();
		// clusters has one more slot than there are limits. The last slot holds tasks at or above
		// the top limit.
		lastLine .addValue(INTERVAL, ">" + formatToMinsAndSecs(clusterLimits.get(clusterLimits.size() - 1)));
		lastLine.addValue(DEPLOYMENT_PERCENT, format.format(getPercentage(clusters[clusters.length - 1], totalDeployments)));
		lastLine.addValue(NUM_OF_DEPLOYMENT, format.format(clusters[clusters.length - 1]));

		return report;
	}

	// filters out the tasks falling into each of the clusters
	private static int[] cluster(Collection<ArchivedTask> tasks, List<Long> clusterLimits) {
		int[] cluster = new int[clusterLimits.size() + 1];
		for (TaskState taskState : tasks) {
			boolean aboveMaxLimit = true;
			for (int i = 0; i < clusterLimits.size(); i++) {
				Long limit = clusterLimits.get(i);
				// The test is strict, so a task exactly on a limit goes to the next bucket.
				if (ReportUtils.duration(taskState) < limit) {
					cluster[i]++;
					aboveMaxLimit = false;
					break;
				}
			}
			if(aboveMaxLimit){
				cluster[clusterLimits.size()]++;
			}
		}
		return cluster;
	}

}
