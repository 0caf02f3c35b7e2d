package com.torrotro.deployit.core.rest.api.reports.widgets;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrotro.deployit.core.api.dto.Report;
import com.torrotro.deployit.jcr.grouping.Count;
import com.torrotro.deployit.jcr.grouping.Function;
import com.torrotro.deployit.jcr.grouping.GroupBy;
import com.torrotro.deployit.task.ArchivedTaskSearchParameters;
import com.torrotro.deployit.task.TaskType;
import com.torrotro.deployit.task.archive.JcrTaskArchive;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Base class for creating Top 5 Deployments reports, grouped by the outcome of the deployment.
 *
 *
 * The resulting {@link Report} object has the following <code>ReportLines</code>:
 *
 * <ul>
 *   <li><code>application</code> - the name of the application</li>
 *   <li><code>environment</code> - the name of the environment</li>
 *   <li><code>numOfDeployments</code> - the number of tasks executed on this application-environment</li>
 *   <li><code>totalDeployments</code> - the total number of tasks executed on this application-environment</li>
 *   <li><code>percentage</code> - the percentage of tasks executed on this application-environment </li>
 * </ul>
 */
public abstract class Top5DeploymentsByState extends DashboardWidgetBase {

	static final String FAILURE_COUNT = "failureCount";
	static final String STATE = "state";
	static final String COUNT = "count";
	static final String APPLICATION_NAME = "application";
	static final String ENVIRONMENT = "environment";

	/**
	 * This only picks which rows are ranked. Totals are still summed over every row the search
	 * returns.
	 */
	abstract boolean accept(Map<String, Object> line);

	public Top5DeploymentsByState(JcrTaskArchive taskArchive) {
		super(taskArchive);
	}

	@Override
	public Report getReport(DateTime begin, DateTime end) {
		// thatCompleted is not applied here, so the totals below include rows in any state the
		// search returns.
		ArchivedTaskSearchParameters sp = cloneSearchParameters().thatAreOfType(EnumSet.of(TaskType.INITIAL, TaskType.UNDEPLOY, TaskType.UPGRADE));
		sp.createdBetween(begin, end);
		// Each result row is one (application, environment, state, failureCount) group carrying
		// its COUNT.
		Collection<Map<String, Object>> searchResult = taskArchive.searchTasksWithoutLoadingSteps(sp, new GroupBy(Lists.newArrayList(APPLICATION_NAME, ENVIRONMENT, STATE, FAILURE_COUNT), new Function[]{new Count(COUNT)}));
		return getTop5(searchResult);
	}

	private Report getTop5(Collection<Map<String, Object>> searchResult) {
		// Totals are computed before filtering, so a percentage is a share of all of that pair's
		// rows, not only the accepted ones.
		final Map<String, Integer> totalsMap = calculateTotalsPerApplicationPerEnvironment(searchResult);
		List<Map<String, Object>> list = filterByState(searchResult);
		Collections.sort(list, new Top5Comparator(totalsMap));

		final DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
		Report report = new Report();
		// At most five lines are produced, and fewer if fewer rows pass accept.
		for (Map<String, Object> line : list.subList(0, Math.min(list.size(), 5))) {
			Report.ReportLine reportLine = report.addLine();
			// The key joins application and environment with "-". It must be built the same way in
			// calculateTotalsPerApplicationPerEnvironment and Top5Comparator, or lookups miss.
			String applicationOnEnvironment = line.get(APPLICATION_NAME) + "-" + line.get(ENVIRONMENT);
			reportLine.addValue(APPLICATION_NAME, line.get(APPLICATION_NAME));
			reportLine.addValue(ENVIRONMENT, line.get(ENVIRONMENT));
			reportLine.addValue("numOfDeployments", line.get(COUNT).toString());
			reportLine.addValue("totalDeployments", totalsMap.get(applicationOnEnvironment).toString());
			reportLine.addValue("percentage", df.format(getPercentage((Integer) line.get(COUNT), totalsMap.get(applicationOnEnvironment))));
		}
		return report;
	}

	// returns a map of the total number of deployment tasks per (application,environment) key
	private static Map<String, Integer> calculateTotalsPerApplicationPerEnvironment(Collection<Map<String, Object>> resultList) {

		Map<String, Integer> totals = Maps.newHashMap();
		for (Map<String, Object> line : resultList) {
			String applicationOnEnvironment = line.get(APPLICATION_NAME) + "-" + line.get(ENVIRONMENT);
			// The first row of a pair sets its total, and later rows of that pair add to it.
			Integer total = totals.get(applicationOnEnvironment);
			if (total == null) {
				total = (Integer) line.get(COUNT);
			} else {
				total += (Integer) line.get(COUNT);
			}
			totals.put(applicationOnEnvironment, total);
		}
		return totals;
	}

	// filters the tasks based on the state of each deployment
	private List<Map<String, Object>> filterByState(Collection<Map<String, Object>> searchResult) {
		List<Map<String, Object>> list = Lists.newArrayList();
		for (Map<String, Object> line : searchResult) {
			if (accept(line)) {
				list.add(line);
			}
		}
		return list;
	}

	// ranks by count descending; on equal counts the lower total ranks higher
	private static final class Top5Comparator implements Comparator<Map<String, Object>> {
		private final Map<String, Integer> totalsMap;

		private Top5Comparator(Map<String, Integer> totalsMap) {
			this.totalsMap = totalsMap;
		}

		@Override
		public int compare(Map<String, Object> o1, Map<String, Object> o2) {
			// For example, counts of 5 of 10 and 5 of 20 tie on count, and the pair with total 10
			// ranks first. Totals come from the same key format as the totals map.
			int comparisonResult = ((Integer) o1.get(COUNT)).compareTo((Integer) o2.get(COUNT));
			if (comparisonResult == 0) {
				Integer total1 = totalsMap.get(o1.get(APPLICATION_NAME) + "-" + o1.get(ENVIRONMENT));
				Integer total2 = totalsMap.get(o2.get(APPLICATION_NAME) + "-" + o2.get(ENVIRONMENT));
				comparisonResult = -total1.compareTo(total2);
			}
			return -comparisonResult;
		}
	}

}
