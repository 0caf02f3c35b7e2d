package com.torrotro.deployit.core.rest.api.reports.widgets;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrotro.deployit.core.api.dto.Report;
import com.torrotro.deployit.core.rest.api.reports.ReportUtils;
import com.torrotro.deployit.engine.api.execution.TaskState;
import com.torrotro.deployit.task.ArchivedTaskSearchParameters;
import com.torrotro.deployit.task.TaskType;
import com.torrotro.deployit.task.archive.ArchivedTask;
import com.torrotro.deployit.task.archive.JcrTaskArchive;
import com.torrotro.deployit.task.archive.TaskCallback;

import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

/**
 * Retrieves task percentiles, grouped per month.
 * The 80th percentile of the execution times of the tasks in each month is calculated. Tasks are sorted by execution time
 * before the percentile values are calculated.
 * 
 * The resulting {@link Report} object has the following <code>ReportLines</code>:
 * 
 * <ul>
 *   <li><code>month</code> - the month</li>
 *   <li><code>timeScale</code> - the timescale of the deployment duration, i.e. SECS, MINS or HRS</li>
 *   <li><code>deploymentTime</code> - the percentile value, specified in the desired timescale</li>
 * </ul>
 */
public class DeploymentTrendsPercentileWidget extends DashboardWidgetBase {

	private enum ReportTimeScale {
		SECS, MINS, HRS
	}

	private static final int EIGHTIETH_PERCENTILE = 80;

	public DeploymentTrendsPercentileWidget(JcrTaskArchive taskArchive) {
		super(taskArchive);
	}

	/**
	 * Container method for percentile calculation.
	 * @param begin begin date of the period for which tasks are grouped per month
	 * @param end end date of the period for which tasks are grouped per month
	 * @return a Report containing percentile information per month
	 */
	@Override
	public Report getReport(DateTime begin, DateTime end){
		// Order matters: months are seeded and filled first, then percentiles are derived from
		// them, and the time scale is picked from all percentiles together.
		Map<String,List<TaskState>> groupedTasks = groupSuccessfulTasksByMonth(begin, end);
		Map<String, Long> monthPercentileMap = calculatePercentiles(groupedTasks);
		return generateReportData(monthPercentileMap);
	}

	// fetches the data and constructs a map of the successful tasks per month
	private Map<String, List<TaskState>> groupSuccessfulTasksByMonth(DateTime begin, DateTime end) {
		// Only completed INITIAL, UNDEPLOY and UPGRADE tasks count here. Rollbacks are left out
		// even though the default filter includes them.
		ArchivedTaskSearchParameters params = cloneSearchParameters().createdBetween(begin, end).thatCompleted().thatAreOfType(EnumSet.of(TaskType.INITIAL, TaskType.UNDEPLOY, TaskType.UPGRADE));

		// Each month key gets its own fresh list from this function, so tasks of one month never
		// land in another month's list.
		final Map<String, List<TaskState>> groupedTasks = initializeMap(begin, end, new Function<String, List<TaskState>>() {
			@Override
			public List<TaskState> apply(String input) {
				return Lists.newArrayList();
			}
		});

		taskArchive.searchTasksWithoutLoadingSteps(params, new TaskCallback() {
			@Override
			public void doWithTask(ArchivedTask task) {
				// A task whose completion month is not a key in the map is dropped, not added
				// under a new key.
				String month = monthFormat.print(task.getCompletionDate());
				List<TaskState> dataPerMonth = groupedTasks.get(month);
				if (dataPerMonth != null) {
					dataPerMonth.add(task);
				}
			}
		});

		return groupedTasks;
	}

	// calculates the percentile for each month
	private static Map<String,Long> calculatePercentiles(Map<String,List<TaskState>> groupedTasks){
		// Guava's transformValues returns a lazy view. getPercentile, including its sort, runs
		// again every time a value is read, and generateReportData reads each value more than
		// once.
		return Maps.transformValues(groupedTasks, new Function<List<TaskState>, Long>() {
			@Override
			public Long apply(List<TaskState> input) {
				return getPercentile(input, EIGHTIETH_PERCENTILE);
			}
		});
	}

	// algorithm for calculating a specific percentile value (i.e. 80th percentile).
	private static long getPercentile(List<TaskState> tasks, int percentileRatio){
		// A month with no tasks reports a percentile of 0 instead of failing on the index lookup.
		if(tasks.size() == 0){
			return 0;
		} else {
			Collections.sort(tasks, new Comparator<TaskState>() {
				@Override
				public int compare(TaskState o1, TaskState o2) {
					return (int) (ReportUtils.duration(o1) - ReportUtils.duration(o2));
				}
			});
			// The rank is 1-based. For 10 tasks: 80*10/100.0+0.5 = 8.5, which rounds to 9, giving
			// index 8 (the 9th shortest). For 1 task: 1.3 rounds to 1, giving index 0. With a
			// ratio of 80 the index stays within 0..size-1.
			int indexOfPercentile = (int) Math.round((percentileRatio*tasks.size())/100.0+0.5);
			// This converts the 1-based rank into a list index. With a non-empty list the rank is
			// always at least 1.
			if(indexOfPercentile > 0){
				indexOfPercentile--;
			}
			TaskState task = tasks.get(indexOfPercentile);
			return ReportUtils.duration(task);
		}

	}

	// generate the data to be returned
	private static Report generateReportData(Map<String,Long> monthPercentileMap){
		final Report report = new Report();
		// One scale is chosen for all months so their values share one axis.
		ReportTimeScale timeScale = findTimeScale(monthPercentileMap);

		for(final String month : monthPercentileMap.keySet()){
			Report.ReportLine line = report.addLine();
			line.addValue("month", month);
			line.addValue("timeScale", timeScale.toString());
			switch (timeScale){
				case SECS:
					line.addValue("deploymentTime", formatToSecs(monthPercentileMap.get(month)));
					break;
				case MINS:
					line.addValue("deploymentTime", formatToMins(monthPercentileMap.get(month)));
					break;
				// Covers HRS, the only remaining scale.
				default:
					line.addValue("deploymentTime", formatToHours(monthPercentileMap.get(month)));
			}
		}
		return report;
	}

	// finds the most appropriate time scale for presenting the data in the graph
	private static ReportTimeScale findTimeScale(Map<String,Long> monthPercentileMap){
		// Durations are treated as milliseconds. Under 600 seconds gives SECS, and under 600
		// minutes gives MINS. A maximum of 45 minutes (2,700,000 ms) is 2700 s but 45 min, so the
		// result is MINS.
		Long maxDeploymentTime = Collections.max(monthPercentileMap.values());
		if(TimeUnit.MILLISECONDS.toSeconds(maxDeploymentTime) < 600){
			return ReportTimeScale.SECS;
		} else if(TimeUnit.MILLISECONDS.toMinutes(maxDeploymentTime) < 600){
			return ReportTimeScale.MINS;
		} else{
			return ReportTimeScale.HRS;
		}
	}

}
