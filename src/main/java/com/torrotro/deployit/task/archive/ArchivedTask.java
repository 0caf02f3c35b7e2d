/*
 * Holds a finished task as read from the archive: its summary fields, its metadata and a tree of
 * blocks, exposed through the engine's TaskWithBlock interface. The nested StepBlock and Step
 * records are the leaves of that tree, and blocks flattens the tree so that a block can be found
 * by id. The XStream aliases name the elements task, step-block and step, with a step block's id
 * written as an attribute.
 */
package com.torrotro.deployit.task.archive;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.torrotro.deployit.engine.api.execution.BlockState;
import com.torrotro.deployit.engine.api.execution.PhaseContainerState;
import com.torrotro.deployit.engine.api.execution.StepBlockState;
import com.torrotro.deployit.engine.api.execution.StepExecutionState;
import com.torrotro.deployit.engine.api.execution.StepState;
import com.torrotro.deployit.engine.api.execution.TaskExecutionState;
import com.torrotro.deployit.engine.api.execution.TaskWithBlock;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.joda.time.DateTime;

@XStreamAlias("task")
public class ArchivedTask implements TaskWithBlock {

    private final String id;
    private final String description;
    private final TaskExecutionState state;
    private final DateTime startDate;
    private final DateTime completionDate;
    private final int failureCount;
    private final String owner;
    /**
     * Stored as given, not copied, so changes made to the map by its creator show through
     * getMetadata.
     */
    private final Map<String, String> metadata;
    /**
     * Root of the block tree; when the archive builds a task without steps, its step blocks have
     * empty step lists.
     */
    private final BlockState block;

    public ArchivedTask(String id, String description, TaskExecutionState state, DateTime startDate, DateTime completionDate,
            int failureCount, String owner, Map<String, String> metadata, BlockState block) {
        this.id = id;
        this.description = description;
        this.state = state;
        this.startDate = startDate;
        this.completionDate = completionDate;
        this.failureCount = failureCount;
        this.owner = owner;
        this.metadata = metadata;
        this.block = block;
    }

    /** The block and those below it, depth first. */
    public static Stream<BlockState> blocks(BlockState block) {
        // A PhaseContainerState is emitted before its children, recursively, so a container 0 with
        // children 0_1 and 0_2 yields 0, 0_1, 0_2; any other block ends the recursion.
        return block instanceof PhaseContainerState container
                ? Stream.concat(Stream.of(block), container.getBlocks().stream().flatMap(ArchivedTask::blocks)) : Stream.of(block);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public TaskExecutionState getState() {
        return state;
    }

    @Override
    public DateTime getStartDate() {
        return startDate;
    }

    @Override
    public DateTime getCompletionDate() {
        return completionDate;
    }

    @Override
    public int getFailureCount() {
        return failureCount;
    }

    @Override
    public String getOwner() {
        return owner;
    }

    @Override
    public Map<String, String> getMetadata() {
        return metadata;
    }

    @Override
    public BlockState getBlock() {
        return block;
    }

    @XStreamAlias("step-block")
    public record StepBlock(@XStreamAsAttribute String id, String description, List<Step> steps) implements StepBlockState {

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public List<StepState> getSteps() {
            // List.copyOf gives an unmodifiable list typed as List<StepState>, which the
            // List<Step> field cannot be returned as directly; it throws if a step is null.
            return List.copyOf(steps);
        }
    }

    @XStreamAlias("step")
    public record Step(String description, StepExecutionState state, int failureCount, String log) implements StepState {

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public StepExecutionState getState() {
            return state;
        }

        @Override
        public String getLog() {
            return log;
        }

        @Override
        public DateTime getStartDate() {
            return null;
        }

        @Override
        public DateTime getCompletionDate() {
            return null;
        }

        @Override
        public int getFailureCount() {
            return failureCount;
        }

        @Override
        public boolean getSkippable() {
            return false;
        }

        @Override
        public Map<String, String> getMetadata() {
            return Map.of();
        }
    }
}
