/*
 * Turns a deployment's planned deltas into a change set. For each specification, the deployed
 * application's own delta is added first and then each item delta, and each goes into the create,
 * update or delete list by its operation.
 */
package com.torrotro.deployit.deployment;

import com.torrotro.deployit.deployment.planner.Delta;
import com.torrotro.deployit.deployment.planner.MultiDeltaSpecification;
import com.torrotro.deployit.repository.ChangeSet;

public class ChangeSetBuilder {

    public static ChangeSet determineChanges(MultiDeltaSpecification specification) {
        ChangeSet changes = new ChangeSet();
        for (MultiDeltaSpecification.DeltaSpecification spec : specification.specifications()) {
            add(changes, spec.deployedApplication());
            spec.deltas().forEach(delta -> add(changes, delta));
        }
        return changes;
    }

    private static void add(ChangeSet changes, Delta delta) {
        // CREATE and MODIFY add the new deployed item. The remaining operation, DESTROY, adds the
        // previous one, since nothing is deployed then.
        switch (delta.operation()) {
            case CREATE:
                changes.createCis().add(delta.deployed());
                break;
            case MODIFY:
                changes.updateCis().add(delta.deployed());
                break;
            default:
                changes.deleteCis().add(delta.previous());
        }
    }
}
