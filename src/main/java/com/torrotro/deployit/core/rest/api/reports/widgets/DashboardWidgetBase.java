/*
 * Shared helpers for dashboard widgets. One builds a search for deployment tasks created within a
 * date range. Another lays out an ordered map with one key per calendar month of a range, and the
 * rest format percentages and durations. Subclasses run the search against the task archive, group
 * or count the results, and use monthFormat keys so that their groups line up with the month map.
 */
package com.torrotro.deployit.core.rest.api.reports.widgets;

import com.google.common.base.Function;
import com.torrotro.deployit.core.rest.api.reports.TaskArchiveReport;
import com.torrotro.deployit.task.ArchivedTaskSearchParameters;
import com.torrotro.deployit.task.TaskType;
import com.torrotro.deployit.task.archive.JcrTaskArchive;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public abstract class DashboardWidgetBase extends TaskArchiveReport implements Widget {

	/**
	 * Gives month keys such as yyyy-MM. initializeMap and any subclass that groups tasks by month
	 * must both use it, or their keys would not match.
	 */
	protected static final DateTimeFormatter monthFormat = DateTimeFormat.forPattern("yyyy-MM");

	public DashboardWidgetBase(JcrTaskArchive taskArchive) {
		super(taskArchive);
	}

	/** The deployments, rollbacks left out, created between the days. */
	protected ArchivedTaskSearchParameters deploymentsBetween(DateTime begin, DateTime end) {
		return cloneSearchParameters().createdBetween(begin, end).thatAreOfType(EnumSet.of(TaskType.INITIAL, TaskType.UNDEPLOY, TaskType.UPGRADE));
	}

	/** An entry per month of the range, in order, holding what init gives for it. */
	protected static <T> Map<String, T> initializeMap(DateTime begin, DateTime end, Function<String, T> init) {
		Map<String, T> map = new LinkedHashMap<>();
		// The loop starts at midnight on the first of begin's month, so a begin in mid-month still
		// gets its month, and end is inclusive. With begin on the 15th of one month and end at
		// midnight on the 1st two months later, there are three keys.
		for (DateTime month = begin.withDayOfMonth(1).withTimeAtStartOfDay(); !month.isAfter(end); month = month.plusMonths(1)) {
			String key = monthFormat.print(month);
			map.put(key, init.apply(key));
		}
		return map;
	}

	protected static double getPercentage(int part, int total) {
		// A zero total gives 0 instead of dividing by zero. Otherwise 1 of 3 gives 33.333…, which
		// format prints as 33.33.
		return total == 0 ? 0 : part * 100.0 / total;
	}

	protected static String formatToSecs(long millis) {
		// Fractions are kept: 90500 ms prints as 90.5.
		return format(millis / 1000.0);
	}

	protected static String formatToMins(long millis) {
		return format(millis / 60000.0);
	}

	protected static String formatToHours(long millis) {
		return format(millis / 3600000.0);
	}

	/** Minutes and seconds, as 2:05. */
	protected static String formatToMinsAndSecs(long millis) {
		long secs = millis / 1000;
		// Truncates to whole seconds, so 125999 ms prints as 2:05. Minutes go past 59, so 3725000
		// ms prints as 62:05.
		return String.format("%d:%02d", secs / 60, secs % 60);
	}

	/** At most two decimals, with a dot. */
	protected static String format(double value) {
		// A new DecimalFormat on each call keeps shared mutable formatter state out of this static
		// helper. With English symbols the decimal separator is a dot in any default locale, and
		// trailing zeros are dropped, so 2.50 prints as 2.5.
		return new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(value);
	}
}
