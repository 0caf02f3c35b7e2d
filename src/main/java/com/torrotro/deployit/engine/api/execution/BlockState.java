package com.torrotro.deployit.engine.api.execution;

/**
 * Common view of every block in a task's block tree, with its id and description.
 */
public interface BlockState {

    String getId();

    String getDescription();
}
