package com.torrotro.deployit.engine.api.execution;

import java.util.Map;

import org.joda.time.DateTime;

public interface TaskState {

    String getId();

    String getDescription();

    TaskExecutionState getState();

    DateTime getStartDate();

    DateTime getCompletionDate();

    int getFailureCount();

    String getOwner();

    /** What the task was made for: taskType, environment_id, environment, application, version and the like. */
    Map<String, String> getMetadata();
}
