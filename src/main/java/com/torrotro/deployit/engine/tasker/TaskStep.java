/*
 * A step that has not run yet. Its state is always PENDING, its log is empty, it has no dates and
 * no failures, and it can be skipped. Only the description and the preview come from the caller.
 */
package com.torrotro.deployit.engine.tasker;

import com.torrotro.deployit.engine.api.execution.StepExecutionState;
import com.torrotro.deployit.engine.api.execution.StepState;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

/** A step of a task; its preview, the text of what it would apply, is shown only through {@link PreviewStepAdapter}. */
public class TaskStep implements StepState {

    private final String description;
    /**
     * XStream skips transient fields, so a plain TaskStep never writes its preview.
     */
    private final transient String preview;
    /**
     * No setter exists, so this stays PENDING for the step's whole life.
     */
    private final StepExecutionState state = StepExecutionState.PENDING;

    public TaskStep(String description, String preview) {
        this.description = description;
        this.preview = preview;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public String getPreview() {
        return preview;
    }

    @Override
    public StepExecutionState getState() {
        return state;
    }

    @Override
    public String getLog() {
        return "";
    }

    @Override
    public DateTime getStartDate() {
        return null;
    }

    @Override
    public DateTime getCompletionDate() {
        return null;
    }

    @Override
    public int getFailureCount() {
        return 0;
    }

    @Override
    public Map<String, String> getMetadata() {
        // Returns a new empty map on each call, so anything put into it is lost.
        return new HashMap<>();
    }

    @Override
    public boolean getSkippable() {
        return true;
    }
}
