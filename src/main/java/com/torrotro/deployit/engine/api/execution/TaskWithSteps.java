package com.torrotro.deployit.engine.api.execution;

import java.util.List;

/**
 * A task view that exposes a flat list of steps.
 */
public interface TaskWithSteps extends TaskState {

    List<StepState> getSteps();
}
