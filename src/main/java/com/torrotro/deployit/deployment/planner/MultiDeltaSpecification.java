package com.torrotro.deployit.deployment.planner;

import com.torrotro.deployit.plugin.api.udm.DeployedApplication;

import java.util.List;

/**
 * The changes of one or more deployed applications, in the order they apply: for each, the change of the deployed
 * application itself and the changes of its deployeds. The task is made for deployedApplication; the others are its
 * dependencies.
 */
public record MultiDeltaSpecification(String taskType, DeployedApplication deployedApplication, List<DeltaSpecification> specifications) {

    public record DeltaSpecification(Delta deployedApplication, List<Delta> deltas) {
    }
}
