/*
 * Inner node of a task's block tree. getBlock resolves a BlockPath by picking one child by
 * position and handing the rest of the path to that child.
 */
package com.torrotro.deployit.engine.tasker;

import com.torrotro.deployit.engine.api.execution.BlockState;
import com.torrotro.deployit.engine.api.execution.PhaseContainerState;

import java.util.List;

import scala.Option;

public class PhaseContainer extends Block implements PhaseContainerState {

    private final List<BlockState> blocks;

    public PhaseContainer(String id, String description, List<BlockState> blocks) {
        super(id, description);
        this.blocks = blocks;
    }

    @Override
    public List<BlockState> getBlocks() {
        return blocks;
    }

    @Override
    public Option<BlockState> getBlock(BlockPath path) {
        // An empty path means the walk has arrived, so this container is the answer.
        if (path.isEmpty()) {
            return Option.apply(this);
        }
        // Positions are 1-based. Zero, a negative number, or a position past the last child finds
        // nothing instead of throwing.
        if (path.head() < 1 || path.head() > blocks.size()) {
            return Option.empty();
        }
        // A path of [2, 1] takes the second child and then that child's first child. The cast
        // requires every child to be a Block.
        return ((Block) blocks.get(path.head() - 1)).getBlock(path.tail());
    }
}
