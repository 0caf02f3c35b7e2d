/*
 * Adapts a task kept as a tree of blocks to the TaskWithSteps shape by copying its fields into an
 * ArchivedTask. getSteps walks every block that blocks() yields from the root and keeps the
 * StepBlockState ones. It joins their steps in walk order, and other block kinds add nothing.
 */
package com.torrotro.deployit.core.rest.api;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.torrotro.deployit.engine.api.execution.StepBlockState;
import com.torrotro.deployit.engine.api.execution.StepState;
import com.torrotro.deployit.engine.api.execution.TaskWithBlock;
import com.torrotro.deployit.engine.api.execution.TaskWithSteps;
import com.torrotro.deployit.task.archive.ArchivedTask;

import java.util.List;
import java.util.stream.Collectors;

@XStreamAlias("task")
public class TaskWithStepsView extends ArchivedTask implements TaskWithSteps {

    public TaskWithStepsView(TaskWithBlock task) {
        super(task.getId(), task.getDescription(), task.getState(), task.getStartDate(), task.getCompletionDate(), task.getFailureCount(),
                task.getOwner(), task.getMetadata(), task.getBlock());
    }

    @Override
    public List<StepState> getSteps() {
        return blocks(getBlock()).filter(StepBlockState.class::isInstance).flatMap(block -> ((StepBlockState) block).getSteps().stream()).collect(Collectors.toList());
    }
}
