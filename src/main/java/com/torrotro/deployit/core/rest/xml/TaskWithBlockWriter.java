/*
 * XStream converter that writes any task state. Id, state and failure count become attributes;
 * description, owner and both dates become text children; and a metadata element holds one entry
 * per key. A task with steps then writes its step list. Any other task is written as a block, in a
 * way each subclass supplies.
 */
package com.torrotro.deployit.core.rest.xml;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.torrotro.deployit.engine.api.execution.TaskState;
import com.torrotro.deployit.engine.api.execution.TaskWithBlock;
import com.torrotro.deployit.engine.api.execution.TaskWithSteps;
import com.torrotro.xltype.serialization.xstream.Converters;

/** Writes a task with its steps (a TaskWithSteps) or its block; tasks are not read. */
public abstract class TaskWithBlockWriter implements Converter {

    @Override
    public boolean canConvert(Class type) {
        // Claims every TaskState subtype, so this one converter serves both task shapes that
        // marshal handles.
        return TaskState.class.isAssignableFrom(type);
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        TaskState task = (TaskState) source;
        writer.addAttribute("id", task.getId());
        writer.addAttribute("state", task.getState().name());
        writer.addAttribute("failures", String.valueOf(task.getFailureCount()));
        Converters.writeText(writer, "description", task.getDescription());
        Converters.writeText(writer, "owner", task.getOwner());
        Converters.writeText(writer, "startDate", Converters.print(task.getStartDate()));
        Converters.writeText(writer, "completionDate", Converters.print(task.getCompletionDate()));
        // The metadata element is written even for an empty map, as an empty element.
        writer.startNode("metadata");
        task.getMetadata().forEach((key, value) -> {
            writer.startNode("entry");
            writer.addAttribute("key", key);
            writer.setValue(value);
            writer.endNode();
        });
        writer.endNode();
        // Precondition: a task that is not a TaskWithSteps must be a TaskWithBlock, or the cast
        // below throws ClassCastException.
        if (task instanceof TaskWithSteps withSteps) {
            Converters.writeSteps(withSteps.getSteps(), writer);
        } else {
            writePhaseContainer(writer, context, (TaskWithBlock) task);
        }
    }

    /**
     * Called inside the task's element, after the metadata element has closed.
     */
    protected abstract void writePhaseContainer(HierarchicalStreamWriter writer, MarshallingContext context, TaskWithBlock task);

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        // Reading is refused, so XStream throws on any task element it meets in input.
        throw new UnsupportedOperationException("Tasks are only written");
    }
}
