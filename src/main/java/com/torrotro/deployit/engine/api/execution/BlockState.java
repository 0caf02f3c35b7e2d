package com.torrotro.deployit.engine.api.execution;

/** A block of a task: a step block, or a container of blocks. */
public interface BlockState {

    String getId();

    String getDescription();
}
