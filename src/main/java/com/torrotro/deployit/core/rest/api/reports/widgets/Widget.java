/*
 * A dashboard widget builds its report for a begin and end time.
 */
package com.torrotro.deployit.core.rest.api.reports.widgets;

import com.torrotro.deployit.core.api.dto.Report;

import org.joda.time.DateTime;

public interface Widget {

	Report getReport(DateTime begin, DateTime end);
}
