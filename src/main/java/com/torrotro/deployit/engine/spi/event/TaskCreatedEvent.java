package com.torrotro.deployit.engine.spi.event;

/** Published when a deployment task is registered. */
public class TaskCreatedEvent {

    private final String taskId;
    private final String taskType;
    private final String deployedApplicationId;

    public TaskCreatedEvent(String taskId, String taskType, String deployedApplicationId) {
        this.taskId = taskId;
        this.taskType = taskType;
        this.deployedApplicationId = deployedApplicationId;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getTaskType() {
        return taskType;
    }
}
