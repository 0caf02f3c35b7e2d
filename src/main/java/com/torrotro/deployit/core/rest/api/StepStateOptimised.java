/*
 * Adapts a full StepState to the lighter StepStateLight view: description, state, failure count
 * and skippable flag pass straight through to the wrapped step, while log, start and completion
 * dates and metadata are never taken from it.
 */
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.engine.api.execution.StepExecutionState;
import com.torrotro.deployit.engine.api.execution.StepState;
import com.torrotro.deployit.engine.api.execution.StepStateLight;

import java.util.Map;

import org.joda.time.DateTime;

public class StepStateOptimised implements StepStateLight {
    private final StepState wrapped;

    public StepStateOptimised(final StepState wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public String getDescription() {
        return wrapped.getDescription();
    }

    @Override
    public StepExecutionState getState() {
        return wrapped.getState();
    }

    @Override
    public String getLog() {
        // Null whatever the wrapped step's log holds, as are the dates and metadata below, so
        // callers must handle null.
        return null;
    }

    public DateTime getStartDate() {
        return null;
    }

    @Override
    public DateTime getCompletionDate() {
        return null;
    }

    @Override
    public int getFailureCount() {
        return wrapped.getFailureCount();
    }

    public Map<String, String> getMetadata() {
        return null;
    }

    @Override
    public boolean getSkippable() {
        return wrapped.getSkippable();
    }
}
