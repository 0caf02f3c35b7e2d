/*
 * Writes an archived task's block to XStream XML by overriding the phase-container step of
 * TaskWithBlockWriter. The block is written inside a "block" element through
 * Converters.writePhaseContainer, with the final flag set to true.
 */
package com.torrotro.deployit.core.rest.xml;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.torrotro.deployit.engine.api.execution.PhaseContainerState;
import com.torrotro.deployit.engine.api.execution.TaskWithBlock;
import com.torrotro.xltype.serialization.xstream.Converters;

public class ArchivedTaskWriter extends TaskWithBlockWriter {
    @Override
    @SuppressWarnings("unchecked")
    protected void writePhaseContainer(HierarchicalStreamWriter writer, MarshallingContext context, TaskWithBlock task) {
        writer.startNode("block");
        // The cast requires the task's block to be a PhaseContainerState, otherwise a
        // ClassCastException is thrown.
        Converters.writePhaseContainer((PhaseContainerState) task.getBlock(), writer, context, true);
        writer.endNode();
    }
}
