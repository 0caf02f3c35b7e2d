package com.torrotro.deployit.deployment.planner;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

/** One change of an item: created, modified (from previous to deployed) or destroyed (previous). */
public class Delta {

    public enum Operation {
        CREATE, MODIFY, DESTROY
    }

    private final Operation operation;
    private final ConfigurationItem previous;
    private final ConfigurationItem deployed;

    public Delta(Operation operation, ConfigurationItem previous, ConfigurationItem deployed) {
        this.operation = operation;
        this.previous = previous;
        this.deployed = deployed;
    }

    public Operation getOperation() {
        return operation;
    }

    public ConfigurationItem getPrevious() {
        return previous;
    }

    public ConfigurationItem getDeployed() {
        return deployed;
    }

    /** The item the change is about: the new one, or the previous one when it is destroyed. */
    public ConfigurationItem getItem() {
        return operation == Operation.DESTROY ? previous : deployed;
    }

    /** The change that undoes this one. */
    public Delta reverse() {
        Operation reversed = operation == Operation.CREATE ? Operation.DESTROY : operation == Operation.DESTROY ? Operation.CREATE : Operation.MODIFY;
        return new Delta(reversed, deployed, previous);
    }
}
