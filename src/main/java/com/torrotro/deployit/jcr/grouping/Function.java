package com.torrotro.deployit.jcr.grouping;

import com.torrotro.deployit.engine.api.execution.TaskState;

/** A column worked out over the tasks of a group, one at a time. */
public interface Function {

    String getName();

    /** The value after one more task; previous is null for a group's first task. */
    Object apply(Object previous, TaskState task);
}
