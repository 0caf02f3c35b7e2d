package com.torrotro.deployit.engine.api.execution;

/**
 * A task view that exposes the task's block tree at its root.
 */
public interface TaskWithBlock extends TaskState {

    BlockState getBlock();
}
