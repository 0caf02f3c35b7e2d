/*
 * A control task found on a configuration item type: the method's name, its owner type, and the
 * annotation's label and description.
 */
package com.torrotro.deployit.plugin.api.reflect;

public class MethodDescriptor {

    private final Type owner;
    private final String name;
    private final ControlTask controlTask;

    MethodDescriptor(Type owner, String name, ControlTask controlTask) {
        this.owner = owner;
        this.name = name;
        this.controlTask = controlTask;
    }

    public String getName() {
        return name;
    }

    public String getFqn() {
        // Joins the owner type's string form and the method name with a dot.
        return owner + "." + name;
    }

    public String getLabel() {
        return controlTask.label().isEmpty() ? name : controlTask.label();
    }

    public String getDescription() {
        // Falls back to the label, which falls back to the name, so a bare @ControlTask has its
        // method name as both label and description.
        return controlTask.description().isEmpty() ? getLabel() : controlTask.description();
    }
}
