package com.torrotro.deployit.engine.tasker;

import com.torrotro.deployit.engine.api.execution.StepExecutionState;
import com.torrotro.deployit.engine.api.execution.StepState;

import java.util.Map;

import org.joda.time.DateTime;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/** A step together with its preview. */
@XStreamAlias("step-preview")
public class PreviewStepAdapter implements StepState {

    private final TaskStep step;
    private final String preview;

    public PreviewStepAdapter(TaskStep step) {
        this.step = step;
        this.preview = step.getPreview();
    }

    public String getPreview() {
        return preview;
    }

    @Override
    public String getDescription() {
        return step.getDescription();
    }

    @Override
    public StepExecutionState getState() {
        return step.getState();
    }

    @Override
    public String getLog() {
        return step.getLog();
    }

    @Override
    public DateTime getStartDate() {
        return step.getStartDate();
    }

    @Override
    public DateTime getCompletionDate() {
        return step.getCompletionDate();
    }

    @Override
    public int getFailureCount() {
        return step.getFailureCount();
    }

    @Override
    public Map<String, String> getMetadata() {
        return step.getMetadata();
    }

    @Override
    public boolean getSkippable() {
        return step.getSkippable();
    }
}
