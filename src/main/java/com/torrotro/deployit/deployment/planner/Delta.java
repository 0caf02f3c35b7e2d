package com.torrotro.deployit.deployment.planner;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

/** One change of an item: created, modified (from previous to deployed) or destroyed (previous). */
public record Delta(Operation operation, ConfigurationItem previous, ConfigurationItem deployed) {

    public enum Operation {
        CREATE, MODIFY, DESTROY
    }

    /** The item the change is about: the new one, or the previous one when it is destroyed. */
    public ConfigurationItem item() {
        return operation == Operation.DESTROY ? previous : deployed;
    }

    public Delta reverse() {
        Operation reversed = operation == Operation.CREATE ? Operation.DESTROY : operation == Operation.DESTROY ? Operation.CREATE : Operation.MODIFY;
        return new Delta(reversed, deployed, previous);
    }
}
