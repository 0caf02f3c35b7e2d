package com.torrotro.deployit.engine.api.execution;

import java.util.List;

/** The root block of a task, holding its blocks in order. */
public interface PhaseContainerState extends BlockState {

    List<BlockState> getBlocks();
}
