package com.torrotro.deployit.engine.spi.event;

/** Published when a deployment task is registered. */
public record TaskCreatedEvent(String taskId, String taskType, String deployedApplicationId) {
}
