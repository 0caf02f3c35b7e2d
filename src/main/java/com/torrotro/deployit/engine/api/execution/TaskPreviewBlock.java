package com.torrotro.deployit.engine.api.execution;

import com.torrotro.deployit.engine.api.dto.AbstractDto;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * The answer to a preview request: a block tree with the id given at construction, serialized by
 * XStream under the element name task-preview-block. Both fields are stored as given.
 */
@XStreamAlias("task-preview-block")
public class TaskPreviewBlock extends AbstractDto {

    private final String id;
    private final BlockState block;

    public TaskPreviewBlock(String id, BlockState block) {
        this.id = id;
        this.block = block;
    }

    public String getId() {
        return id;
    }

    public BlockState getBlock() {
        return block;
    }
}
