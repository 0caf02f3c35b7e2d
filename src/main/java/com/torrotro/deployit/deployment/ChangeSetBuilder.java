package com.torrotro.deployit.deployment;

import com.torrotro.deployit.deployment.planner.Delta;
import com.torrotro.deployit.deployment.planner.MultiDeltaSpecification;
import com.torrotro.deployit.repository.ChangeSet;

public class ChangeSetBuilder {

    /** What the repository would create, update and delete once the specification is applied. */
    public static ChangeSet determineChanges(MultiDeltaSpecification specification) {
        ChangeSet changes = new ChangeSet();
        for (MultiDeltaSpecification.DeltaSpecification spec : specification.getSpecifications()) {
            add(changes, spec.getDeployedApplication());
            spec.getDeltas().forEach(delta -> add(changes, delta));
        }
        return changes;
    }

    private static void add(ChangeSet changes, Delta delta) {
        switch (delta.getOperation()) {
            case CREATE:
                changes.getCreateCis().add(delta.getDeployed());
                break;
            case MODIFY:
                changes.getUpdateCis().add(delta.getDeployed());
                break;
            default:
                changes.getDeleteCis().add(delta.getPrevious());
        }
    }
}
