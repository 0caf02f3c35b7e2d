package com.torrotro.deployit.engine.api.execution;

import java.util.List;

/**
 * A block that holds child blocks, in order; it forms an inner node of the tree.
 */
public interface PhaseContainerState extends BlockState {

    List<BlockState> getBlocks();
}
