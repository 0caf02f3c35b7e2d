/*
 * Keeps the per-item lines of AggregatedDeploymentsKeyIndicator but fills each line with outcome
 * counts instead of indicators.
 */
package com.torrotro.deployit.core.rest.api.reports;

import com.torrotro.deployit.core.api.dto.Report;
import com.torrotro.deployit.task.archive.ArchivedTask;
import com.torrotro.deployit.task.archive.JcrTaskArchive;

import java.util.List;

public class DeploymentsStateBreakdownReport extends AggregatedDeploymentsKeyIndicator {

    public DeploymentsStateBreakdownReport(JcrTaskArchive taskArchive) {
        super(taskArchive);
    }

    @Override
    protected void addIndicators(Report.ReportLine line, List<ArchivedTask> tasks) {
        // Always writes successful, retried and aborted, including zeros, then total. total equals
        // their sum, because each task is counted under exactly one outcome.
        ReportUtils.countOutcomes(tasks).forEach(line::addValue);
        line.addValue("total", tasks.size());
    }
}
