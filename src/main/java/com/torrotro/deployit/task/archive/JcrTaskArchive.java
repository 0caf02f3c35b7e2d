/*
 * Reads the task archive file once, after construction, and answers searches and lookups from
 * memory. Each task element is kept twice: as an ArchivedTask parsed without steps, which the
 * searches filter, and as its DOM element, which getTask and getBlock parse again with steps when
 * asked. Searches filter with ArchivedTaskSearchParameters and sort by start date, and the
 * metadata lists gather the distinct values of one key over all tasks. The two maps are filled
 * only in loadArchive.
 */
package com.torrotro.deployit.task.archive;

import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.engine.api.execution.BlockState;
import com.torrotro.deployit.engine.api.execution.StepExecutionState;
import com.torrotro.deployit.engine.api.execution.TaskExecutionState;
import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.tasker.PhaseContainer;
import com.torrotro.deployit.jcr.grouping.GroupBy;
import com.torrotro.deployit.task.ArchivedTaskSearchParameters;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.xml.parsers.DocumentBuilderFactory;

import org.joda.time.DateTime;
import org.springframework.stereotype.Component;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** The archived tasks, read at start from archive.xml of the configuration folder. */
@Component
public class JcrTaskArchive {

    /**
     * Attributes with a fixed meaning on a task element; any other attribute becomes metadata.
     */
    private static final Set<String> TASK_ATTRIBUTES = Set.of("id", "description", "state", "owner", "start", "end", "failures");

    /** The tasks without their steps, which are read from their elements on demand. */
    private final Map<String, ArchivedTask> tasks = new LinkedHashMap<>();
    /**
     * Same keys as tasks; the elements stay in memory so steps can be parsed later without reading
     * the file again.
     */
    private final Map<String, Element> elements = new HashMap<>();

    @PostConstruct
    public void loadArchive() {
        File file = ServerConfiguration.getInstance().getConfFile("archive.xml");
        // A missing file leaves the archive empty instead of failing.
        if (!file.exists()) {
            return;
        }
        try {
            // getElementsByTagName searches the whole document, so task elements are found at any
            // depth, in document order.
            NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("task");
            for (int i = 0; i < list.getLength(); i++) {
                Element element = (Element) list.item(i);
                // A repeated id replaces the earlier entry in both maps, and the LinkedHashMap
                // keeps the key at its first position.
                elements.put(element.getAttribute("id"), element);
                tasks.put(element.getAttribute("id"), task(element, false));
            }
        } catch (Exception e) {
            // Any parse or conversion error, such as an unknown state name or a bad date, stops
            // loading and is wrapped; tasks read before it stay in the maps.
            throw new DeployitException(e, "Cannot read the task archive: %s", e.getMessage());
        }
    }

    private static ArchivedTask task(Element task, boolean loadSteps) {
        Map<String, String> metadata = new LinkedHashMap<>();
        NamedNodeMap attributes = task.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            metadata.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
        // Removing the fixed attributes after copying all of them leaves only the extra ones as
        // metadata.
        metadata.keySet().removeAll(TASK_ATTRIBUTES);
        // valueOf and DateTime.parse throw on an unknown or missing value, so state, start and end
        // must be present; description and owner may be absent and become null.
        return new ArchivedTask(task.getAttribute("id"), attribute(task, "description"), TaskExecutionState.valueOf(task.getAttribute("state")),
                DateTime.parse(task.getAttribute("start")), DateTime.parse(task.getAttribute("end")), failures(task), attribute(task, "owner"),
                metadata, block("0", task, loadSteps));
    }

    /** A task or a block holding blocks is a container, any other block a step block; child ids add 1-based positions. */
    private static BlockState block(String id, Element element, boolean loadSteps) {
        List<BlockState> blocks = new ArrayList<>();
        List<ArchivedTask.Step> steps = new ArrayList<>();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element child && child.getTagName().equals("block")) {
                // Child ids add the 1-based position among block children only, so the task's
                // first block is 0_1 and that block's second child block is 0_1_2; steps are not
                // counted.
                blocks.add(block(id + "_" + (blocks.size() + 1), child, loadSteps));
            } else if (node instanceof Element step && loadSteps) {
                steps.add(new ArchivedTask.Step(attribute(step, "description"), StepExecutionState.valueOf(step.getAttribute("state")),
                        failures(step), step.getTextContent().isBlank() ? null : step.getTextContent().trim()));
            }
        }
        String description = attribute(element, "description");
        // Only a block element without child blocks becomes a step block; the task element always
        // becomes a phase container, even with no blocks.
        return blocks.isEmpty() && element.getTagName().equals("block")
                ? new ArchivedTask.StepBlock(id, description, steps) : new PhaseContainer(id, description, blocks);
    }

    private static String attribute(Element element, String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    private static int failures(Element element) {
        // A missing failures attribute counts as zero; a non-numeric one throws
        // NumberFormatException.
        return element.hasAttribute("failures") ? Integer.parseInt(element.getAttribute("failures")) : 0;
    }

    public List<ArchivedTask> searchTasksWithoutLoadingSteps(ArchivedTaskSearchParameters parameters) {
        // Sorted by start date, earliest first; tasks with the same start date keep archive order,
        // as the sort is stable.
        return tasks.values().stream().filter(parameters::matches).sorted(Comparator.comparing(ArchivedTask::getStartDate)).collect(Collectors.toList());
    }

    public void searchTasksWithoutLoadingSteps(ArchivedTaskSearchParameters parameters, TaskCallback callback) {
        searchTasksWithoutLoadingSteps(parameters).forEach(callback::doWithTask);
    }

    public Collection<Map<String, Object>> searchTasksWithoutLoadingSteps(ArchivedTaskSearchParameters parameters, GroupBy groupBy) {
        // The matching tasks, already filtered and sorted, are handed to the grouping as one list.
        return groupBy.group(searchTasksWithoutLoadingSteps(parameters));
    }

    /** Without loadSteps, the task's step blocks come without their steps. */
    public ArchivedTask getTask(String taskId, boolean loadSteps) {
        if (!tasks.containsKey(taskId)) {
            throw new DeployitException("Task [%s] is not in the archive", taskId);
        }
        // With steps, the element is parsed again on each call and a new object is returned;
        // without, the cached instance is returned.
        return loadSteps ? task(elements.get(taskId), true) : tasks.get(taskId);
    }

    public Map<String, String> getTaskMetadata(String taskId) {
        return getTask(taskId, false).getMetadata();
    }

    public BlockState getBlock(String taskId, String blockId) {
        // The whole task is parsed again with steps, and its tree is searched depth first for the
        // first block with that id.
        return ArchivedTask.blocks(getTask(taskId, true).getBlock()).filter(block -> block.getId().equals(blockId)).findFirst()
                .orElseThrow(() -> new DeployitException("Task [%s] has no block [%s]", taskId, blockId));
    }

    public List<String> getCloudEnvironmentTemplates() {
        return metadataValues("cloudEnvironmentTemplateId");
    }

    public List<String> getAllEnvironments() {
        return metadataValues("environment_id");
    }

    private List<String> metadataValues(String key) {
        // Tasks without the key are skipped; the values are made distinct and sorted as strings.
        return tasks.values().stream().map(task -> task.getMetadata().get(key)).filter(Objects::nonNull).distinct().sorted().collect(Collectors.toList());
    }
}
