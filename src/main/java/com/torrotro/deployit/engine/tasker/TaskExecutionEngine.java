/*
 * Stand-in for the task execution engine: it registers task specifications and hands them back, and runs none,
 * since the real engine executes the steps on the target machines.
 */
package com.torrotro.deployit.engine.tasker;

import com.torrotro.deployit.engine.spi.exception.DeployitException;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component
public class TaskExecutionEngine {

    private final Map<String, Task> tasks = new ConcurrentHashMap<>();

    public String register(TaskSpecification specification) {
        String id = UUID.randomUUID().toString();
        tasks.put(id, new Task(id, specification));
        return id;
    }

    public Task retrieve(String taskId) {
        Task task = tasks.get(taskId);
        if (task == null) {
            throw new DeployitException("Task [%s] not found", taskId);
        }
        return task;
    }
}
