/*
 * Writes task execution state to XStream's hierarchical writer as XML. writePhaseContainer walks
 * the container tree depth first: nested containers become block elements and recurse, and every
 * other block becomes a step-block element. Step lists go through writeSteps, which relies on
 * writeText so that null text produces no element at all. print turns Joda dates into text for
 * callers and passes null through.
 */
package com.torrotro.xltype.serialization.xstream;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.torrotro.deployit.engine.api.execution.BlockState;
import com.torrotro.deployit.engine.api.execution.PhaseContainerState;
import com.torrotro.deployit.engine.api.execution.StepBlockState;
import com.torrotro.deployit.engine.api.execution.StepState;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

public class Converters {

    /** Writes a container's id and description as attributes, then its blocks as block or step-block elements. */
    public static void writePhaseContainer(PhaseContainerState container, HierarchicalStreamWriter writer, MarshallingContext context, boolean withSteps) {
        // The id and description attributes land on the element the caller has already opened,
        // which is either the root or the block started below.
        writeIdAndDescription(container, writer);
        for (BlockState block : container.getBlocks()) {
            if (block instanceof PhaseContainerState child) {
                writer.startNode("block");
                writePhaseContainer(child, writer, context, withSteps);
            } else {
                writer.startNode("step-block");
                writeIdAndDescription(block, writer);
                // Steps are written only when withSteps is set and the block actually holds steps,
                // so a summary view gets step-block elements with no children.
                if (withSteps && block instanceof StepBlockState stepBlock) {
                    writeSteps(stepBlock.getSteps(), writer);
                }
            }
            // This one endNode closes whichever element either branch opened, so both branches
            // must open exactly one.
            writer.endNode();
        }
    }

    private static void writeIdAndDescription(BlockState block, HierarchicalStreamWriter writer) {
        writer.addAttribute("id", block.getId());
        // A null description leaves the attribute out, rather than writing an empty one.
        if (block.getDescription() != null) {
            writer.addAttribute("description", block.getDescription());
        }
    }

    public static void writeSteps(List<StepState> steps, HierarchicalStreamWriter writer) {
        // The steps element is always written, so an empty list still yields an empty steps
        // element.
        writer.startNode("steps");
        for (StepState step : steps) {
            writer.startNode("step");
            writer.addAttribute("state", step.getState().name());
            // The failure count is written as a plain decimal string, for example 2 becomes "2".
            writer.addAttribute("failures", String.valueOf(step.getFailureCount()));
            writeText(writer, "description", step.getDescription());
            writeText(writer, "log", step.getLog());
            writer.endNode();
        }
        writer.endNode();
    }

    public static void writeText(HierarchicalStreamWriter writer, String name, String text) {
        if (text != null) {
            writer.startNode(name);
            writer.setValue(text);
            writer.endNode();
        }
    }

    public static String print(DateTime date) {
        // Prints seconds and the zone offset of the date's own zone, so any milliseconds are
        // dropped.
        return date == null ? null : ISODateTimeFormat.dateTimeNoMillis().print(date);
    }
}
