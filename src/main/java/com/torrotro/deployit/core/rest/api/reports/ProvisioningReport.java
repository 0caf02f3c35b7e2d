package com.torrotro.deployit.core.rest.api.reports;

import com.torrotro.deployit.task.TaskType;
import com.torrotro.deployit.task.archive.JcrTaskArchive;

import java.util.EnumSet;

/** The cloud tasks: control tasks that instantiate or destroy an environment from a template. */
public class ProvisioningReport extends TaskReport {

    public ProvisioningReport(JcrTaskArchive taskArchive) {
        super(taskArchive, "cloudOperation", "cloudEnvironmentTemplateId", "cloudEnvironmentId");
        getSearchParameters().thatAreOfType(EnumSet.of(TaskType.CONTROL));
    }
}
