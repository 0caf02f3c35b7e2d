package com.torrotro.deployit.engine.tasker;

import com.torrotro.deployit.engine.api.execution.BlockState;
import com.torrotro.deployit.engine.api.execution.StepBlockState;
import com.torrotro.deployit.engine.api.execution.StepState;

import java.util.List;

import scala.Option;

/**
 * Leaf of a task's block tree that holds steps instead of child blocks. Its getBlock can only end
 * a path, never carry it further.
 */
public class StepBlock extends Block implements StepBlockState {

    private final List<StepState> steps;

    public StepBlock(String id, String description, List<StepState> steps) {
        super(id, description);
        this.steps = steps;
    }

    @Override
    public List<StepState> getSteps() {
        return steps;
    }

    @Override
    public Option<BlockState> getBlock(BlockPath path) {
        // Steps are not blocks, so any position left in the path finds nothing.
        return path.isEmpty() ? Option.apply(this) : Option.empty();
    }
}
