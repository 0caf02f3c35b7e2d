/*
 * Task kinds; searches compare their names with a task's taskType metadata.
 */
package com.torrotro.deployit.task;

public enum TaskType {
    INITIAL, UPGRADE, UNDEPLOY, ROLLBACK, CONTROL, INSPECTION
}
