package com.torrotro.deployit.engine.api.execution;

/**
 * States a step moves through, from waiting to running to its outcome.
 */
public enum StepExecutionState {
    PENDING, SKIP, EXECUTING, DONE, FAILED, SKIPPED
}
