package com.torrotro.deployit.engine.api.execution;

import org.joda.time.DateTime;

/**
 * The smaller view of a step: its description, state, log, completion date, failure count and
 * whether it can be skipped.
 */
public interface StepStateLight {

    String getDescription();

    StepExecutionState getState();

    String getLog();

    DateTime getCompletionDate();

    int getFailureCount();

    boolean getSkippable();
}
