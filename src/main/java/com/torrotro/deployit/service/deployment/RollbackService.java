/*
 * Builds a rollback task by inverting the delta specification of an earlier task and handing the
 * result to the deployment service to be expanded into a full task specification. Nothing of the
 * original task is changed; new lists are built for the inverted specification.
 */
package com.torrotro.deployit.service.deployment;

import com.torrotro.deployit.deployment.planner.Delta;
import com.torrotro.deployit.deployment.planner.MultiDeltaSpecification;
import com.torrotro.deployit.deployment.planner.MultiDeltaSpecification.DeltaSpecification;
import com.torrotro.deployit.engine.tasker.Task;
import com.torrotro.deployit.engine.tasker.TaskSpecification;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.google.common.collect.Lists.reverse;

@Component
public class RollbackService {

    @Autowired
    private DeploymentService deploymentService;

    /** The task that undoes the task's changes, last change first. */
    public TaskSpecification rollback(Task task) {
        MultiDeltaSpecification original = task.specification().getDeltaSpecification();
        List<DeltaSpecification> specifications = new ArrayList<>();
        // The outer specifications and each one's deltas are both walked backwards, so deltas A,
        // B, C become A', B', C' listed as C', B', A', and the change made last is undone first.
        for (DeltaSpecification specification : reverse(original.specifications())) {
            List<Delta> deltas = new ArrayList<>();
            reverse(specification.deltas()).forEach(delta -> deltas.add(delta.reverse()));
            // The deployed application of each inner specification is reversed along with its
            // deltas.
            specifications.add(new DeltaSpecification(specification.deployedApplication().reverse(), deltas));
        }
        // The outer specification gets the string ROLLBACK and keeps the original, not reversed,
        // deployed application.
        return deploymentService.getTaskFullSpecification(new MultiDeltaSpecification("ROLLBACK", original.deployedApplication(), specifications));
    }
}
