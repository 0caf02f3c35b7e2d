package com.torrotro.deployit.engine.tasker;

import com.torrotro.deployit.deployment.planner.MultiDeltaSpecification;

import java.util.Map;

/** What a task would do: its blocks and steps, the changes they apply, and metadata such as taskType and environment. */
public class TaskSpecification {

    private final String description;
    private final Block block;
    private final MultiDeltaSpecification deltaSpecification;
    private final Map<String, String> metadata;

    public TaskSpecification(String description, Block block, MultiDeltaSpecification deltaSpecification, Map<String, String> metadata) {
        this.description = description;
        this.block = block;
        this.deltaSpecification = deltaSpecification;
        this.metadata = metadata;
    }

    public String getDescription() {
        return description;
    }

    public Block getBlock() {
        return block;
    }

    public MultiDeltaSpecification getDeltaSpecification() {
        return deltaSpecification;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }
}
