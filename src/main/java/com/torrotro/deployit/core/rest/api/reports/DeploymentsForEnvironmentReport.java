/*
 * Configures TaskReport with the application, version and taskType keys and adds no behaviour of
 * its own.
 */
package com.torrotro.deployit.core.rest.api.reports;

import com.torrotro.deployit.task.archive.JcrTaskArchive;

public class DeploymentsForEnvironmentReport extends TaskReport {

    public DeploymentsForEnvironmentReport(JcrTaskArchive taskArchive) {
        super(taskArchive, "application", "version", "taskType");
    }
}
