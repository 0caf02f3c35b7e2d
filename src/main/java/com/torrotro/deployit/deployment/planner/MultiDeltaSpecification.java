package com.torrotro.deployit.deployment.planner;

import com.torrotro.deployit.plugin.api.udm.DeployedApplication;

import java.util.List;

/**
 * The changes of one or more deployed applications, in the order they apply: for each, the change of the deployed
 * application itself and the changes of its deployeds.
 */
public class MultiDeltaSpecification {

    private final String taskType;
    private final DeployedApplication deployedApplication;
    private final List<DeltaSpecification> specifications;

    public MultiDeltaSpecification(String taskType, DeployedApplication deployedApplication, List<DeltaSpecification> specifications) {
        this.taskType = taskType;
        this.deployedApplication = deployedApplication;
        this.specifications = specifications;
    }

    public String getTaskType() {
        return taskType;
    }

    /** The deployed application the task is made for; the others are its dependencies. */
    public DeployedApplication getDeployedApplication() {
        return deployedApplication;
    }

    public List<DeltaSpecification> getSpecifications() {
        return specifications;
    }

    public static class DeltaSpecification {
        private final Delta deployedApplication;
        private final List<Delta> deltas;

        public DeltaSpecification(Delta deployedApplication, List<Delta> deltas) {
            this.deployedApplication = deployedApplication;
            this.deltas = deltas;
        }

        public Delta getDeployedApplication() {
            return deployedApplication;
        }

        public List<Delta> getDeltas() {
            return deltas;
        }
    }
}
