/*
 * Grouping function that counts the tasks of a group. Its value becomes the group's count column,
 * under the given name.
 */
package com.torrotro.deployit.jcr.grouping;

import com.torrotro.deployit.engine.api.execution.TaskState;

public record Count(String name) implements Function {

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Object apply(Object previous, TaskState task) {
        // The first task of a group sees null and yields 1; each later task adds 1 to the previous
        // Integer.
        return previous == null ? 1 : (Integer) previous + 1;
    }
}
