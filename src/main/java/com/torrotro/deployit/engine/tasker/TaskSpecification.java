/*
 * What a task is built from: its root block, the delta specification it applies, and its metadata.
 * The constructor stores all three references as given.
 */
package com.torrotro.deployit.engine.tasker;

import com.torrotro.deployit.deployment.planner.MultiDeltaSpecification;

import java.util.Map;

public class TaskSpecification {

    private final Block block;
    private final MultiDeltaSpecification deltaSpecification;
    private final Map<String, String> metadata;

    public TaskSpecification(Block block, MultiDeltaSpecification deltaSpecification, Map<String, String> metadata) {
        this.block = block;
        this.deltaSpecification = deltaSpecification;
        this.metadata = metadata;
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
