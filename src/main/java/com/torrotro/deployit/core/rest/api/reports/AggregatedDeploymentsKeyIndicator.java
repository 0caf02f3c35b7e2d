/*
 * Produces one report line per configuration item. Each line starts with the item id under the
 * lower-cased filter type name and then gets the indicators of the tasks found for that item
 * alone.
 */
package com.torrotro.deployit.core.rest.api.reports;

import com.torrotro.deployit.core.api.dto.Report;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.task.FilterType;
import com.torrotro.deployit.task.archive.JcrTaskArchive;

import java.util.List;

import static com.torrotro.deployit.checks.Checks.checkArgument;

public class AggregatedDeploymentsKeyIndicator extends DeploymentsKeyIndicator {

    public AggregatedDeploymentsKeyIndicator(JcrTaskArchive taskArchive) {
        super(taskArchive);
    }

    public Report report(FilterType filterType, List<ConfigurationItemId> ids) {
        // NONE is refused because it gives no kind of item to put in the first column.
        checkArgument(filterType != FilterType.NONE, "filterType must name the configuration items");
        Report report = new Report();
        for (ConfigurationItemId id : ids) {
            Report.ReportLine line = report.addLine();
            line.addValue(filterType.name().toLowerCase(), id.getId());
            // Each item runs its own archive search filtered to just that id. An empty ids list
            // gives a report with no lines.
            addIndicators(line, taskArchive.searchTasksWithoutLoadingSteps(cloneSearchParameters().forFilterType(filterType, List.of(id))));
        }
        return report;
    }
}
