package com.torrotro.deployit.engine.tasker;

import java.util.ArrayList;
import java.util.List;

/** The positions in a block id: the root's id, then 1-based child positions, joined by '_' ({@code 0_1}). */
public class BlockPath {

    private final List<Integer> positions;

    private BlockPath(List<Integer> positions) {
        this.positions = positions;
    }

    public static BlockPath apply(String id) {
        List<Integer> positions = new ArrayList<>();
        for (String position : id.split("_")) {
            positions.add(Integer.valueOf(position));
        }
        return new BlockPath(positions);
    }

    public boolean isEmpty() {
        return positions.isEmpty();
    }

    public int head() {
        return positions.get(0);
    }

    public BlockPath tail() {
        return new BlockPath(positions.subList(1, positions.size()));
    }
}
