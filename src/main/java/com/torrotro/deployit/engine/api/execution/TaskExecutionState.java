package com.torrotro.deployit.engine.api.execution;

/**
 * States a task moves through, from waiting and queued to running and then finished, stopped or
 * cancelled.
 */
public enum TaskExecutionState {
    PENDING, QUEUED, EXECUTING, EXECUTED, DONE, FAILED, STOPPED, CANCELLED
}
