package com.torrotro.deployit.engine.tasker;

import com.torrotro.deployit.engine.api.execution.BlockState;

import scala.Option;

public abstract class Block implements BlockState {

    private final String id;
    private final String description;

    protected Block(String id, String description) {
        this.id = id;
        this.description = description;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDescription() {
        return description;
    }

    /** The block at the path below this one; this block for an empty path. */
    public abstract Option<BlockState> getBlock(BlockPath path);
}
