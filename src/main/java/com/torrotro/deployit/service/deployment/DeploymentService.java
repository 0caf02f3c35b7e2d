/*
 * Turns deployments into delta specifications and then into a task. Initial and upgrade plans put
 * required deployments first and the main one last, and each compares the new deployeds with those
 * of the existing deployed application by id and by property text. Undeployment plans destroy
 * everything, starting with the main application. getTaskFullSpecification then turns each
 * specification into a step block and each delta into a step.
 */
package com.torrotro.deployit.service.deployment;

import com.torrotro.deployit.deployment.planner.Delta;
import com.torrotro.deployit.deployment.planner.MultiDeltaSpecification;
import com.torrotro.deployit.deployment.planner.MultiDeltaSpecification.DeltaSpecification;
import com.torrotro.deployit.engine.api.dto.Deployment;
import com.torrotro.deployit.engine.api.execution.BlockState;
import com.torrotro.deployit.engine.api.execution.StepState;
import com.torrotro.deployit.engine.tasker.PhaseContainer;
import com.torrotro.deployit.engine.tasker.StepBlock;
import com.torrotro.deployit.engine.tasker.TaskSpecification;
import com.torrotro.deployit.engine.tasker.TaskStep;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.repository.WorkDir;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import static com.google.common.collect.Maps.uniqueIndex;

/** Plans deployments: the changes of each deployed application and its deployeds, and the task that applies them. */
@Component
public class DeploymentService {

    public MultiDeltaSpecification prepareInitialSpecification(Deployment deployment, Map<String, DeployedApplication> existing) {
        return plan("INITIAL", deployment, existing);
    }

    public MultiDeltaSpecification prepareUpgradeSpecification(Deployment deployment, Map<String, DeployedApplication> existing) {
        return plan("UPGRADE", deployment, existing);
    }

    /** The required deployments first, then the deployment itself. */
    private static MultiDeltaSpecification plan(String taskType, Deployment deployment, Map<String, DeployedApplication> existing) {
        // Required deployments come first, so their blocks run before the block of the application
        // that needs them.
        List<DeltaSpecification> specifications = new ArrayList<>();
        for (Deployment required : deployment.getRequiredDeployments()) {
            specifications.add(specification(required, existing));
        }
        specifications.add(specification(deployment, existing));
        return new MultiDeltaSpecification(taskType, (DeployedApplication) deployment.getDeployedApplication(), specifications);
    }

    /** Creates what is new, modifies what changed and destroys what is gone, compared with the existing deployed application. */
    private static DeltaSpecification specification(Deployment deployment, Map<String, DeployedApplication> existing) {
        DeployedApplication deployedApplication = (DeployedApplication) deployment.getDeployedApplication();
        // Only Deployed instances are kept, and other items are left out; the linked set keeps
        // their order.
        Set<Deployed> deployeds = deployment.getDeployeds().stream().filter(Deployed.class::isInstance).map(Deployed.class::cast)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        // The plan replaces the deployeds on the deployed application object that the deployment
        // holds.
        deployedApplication.setDeployeds(deployeds);
        DeployedApplication previous = existing.get(deployedApplication.getId());
        // uniqueIndex throws IllegalArgumentException if two old deployeds share an id; the
        // HashMap copy is needed because uniqueIndex returns an immutable map and entries are
        // removed below.
        Map<String, Deployed> old = new HashMap<>(previous == null ? Map.of() : uniqueIndex(previous.getDeployeds(), ConfigurationItem::getId));
        List<Delta> deltas = new ArrayList<>();
        for (Deployed deployed : deployeds) {
            // Removing each matched id leaves only the old deployeds that have no new counterpart,
            // and these become DESTROY deltas afterwards.
            Deployed before = old.remove(deployed.getId());
            if (before == null) {
                deltas.add(new Delta(Delta.Operation.CREATE, null, deployed));
            } else if (!text(before, false).equals(text(deployed, false))) {
                deltas.add(new Delta(Delta.Operation.MODIFY, before, deployed));
            }
        }
        old.values().forEach(deployed -> deltas.add(new Delta(Delta.Operation.DESTROY, deployed, null)));
        // The application's delta is CREATE when no existing entry has its id, and MODIFY
        // otherwise, even if none of its deployeds changed.
        Delta.Operation operation = previous == null ? Delta.Operation.CREATE : Delta.Operation.MODIFY;
        return new DeltaSpecification(new Delta(operation, previous, deployedApplication), deltas);
    }

    /** Destroys the deployed application and its deployeds, then those of the dependencies that go with it. */
    public MultiDeltaSpecification prepareUndeploymentWithDependencies(Deployment deployment) {
        List<DeltaSpecification> specifications = new ArrayList<>();
        // The given deployment comes first and its required ones follow, the reverse of deploy
        // order, so an application is removed before the applications it depends on.
        List<Deployment> undeployments = new ArrayList<>(List.of(deployment));
        undeployments.addAll(deployment.getRequiredDeployments());
        for (Deployment undeployment : undeployments) {
            // Every deployed in the deployment is destroyed, whether it is a Deployed or not, with
            // no comparison against existing state.
            List<Delta> deltas = undeployment.getDeployeds().stream().map(deployed -> new Delta(Delta.Operation.DESTROY, deployed, null)).collect(Collectors.toList());
            specifications.add(new DeltaSpecification(new Delta(Delta.Operation.DESTROY, undeployment.getDeployedApplication(), null), deltas));
        }
        return new MultiDeltaSpecification("UNDEPLOY", (DeployedApplication) deployment.getDeployedApplication(), specifications);
    }

    /**
     * One step per change of a deployed, in one step block per deployed application, inside a phase container.
     * The work dirs would hold the artifacts the steps apply; the steps here need none.
     */
    public TaskSpecification getTaskFullSpecification(MultiDeltaSpecification specification, WorkDir... workDirs) {
        List<BlockState> blocks = new ArrayList<>();
        for (DeltaSpecification deltaSpecification : specification.specifications()) {
            // Steps keep the order of the deltas, so in a deploy plan creates and modifies come in
            // deployed order and destroys come last.
            List<StepState> steps = deltaSpecification.deltas().stream().map(DeploymentService::step).collect(Collectors.toList());
            // Block ids count from 1 within phase 0: three specifications give 0_1, 0_2 and 0_3.
            blocks.add(new StepBlock("0_" + (blocks.size() + 1), describe(deltaSpecification.deployedApplication()), steps));
        }
        DeployedApplication deployedApplication = specification.deployedApplication();
        Map<String, String> metadata = new HashMap<>();
        metadata.put("taskType", specification.taskType());
        // The metadata comes from the main deployed application, so its environment and version,
        // and that version's application, must all be set.
        metadata.put("environment_id", deployedApplication.getEnvironment().getId());
        metadata.put("environment", deployedApplication.getEnvironment().getName());
        metadata.put("application", deployedApplication.getVersion().getApplication().getName());
        metadata.put("version", deployedApplication.getVersion().getName());
        // For example, an UPGRADE of Environments/dev/app to a version named 2.0 reads "UPGRADE of
        // Environments/dev/app 2.0".
        String description = specification.taskType() + " of " + deployedApplication.getId() + " " + deployedApplication.getVersion().getName();
        return new TaskSpecification(new PhaseContainer("0", description, blocks), specification, metadata);
    }

    private static String describe(Delta delta) {
        DeployedApplication deployedApplication = (DeployedApplication) delta.item();
        // Any operation other than CREATE or MODIFY reads as Undeploy.
        String verb = delta.operation() == Delta.Operation.CREATE ? "Deploy " : delta.operation() == Delta.Operation.MODIFY ? "Update to " : "Undeploy ";
        return verb + deployedApplication.getVersion().getApplication().getName() + " " + deployedApplication.getVersion().getName()
                + " on " + deployedApplication.getEnvironment().getName();
    }

    private static TaskStep step(Delta delta) {
        String operation = delta.operation().name();
        // The title is the operation name in capitalised form followed by the id, such as "Create
        // Infrastructure/host/app"; the detail adds the item's text with passwords masked.
        return new TaskStep(operation.charAt(0) + operation.substring(1).toLowerCase() + " " + delta.item().getId(), operation + " " + text(delta.item(), true));
    }

    /** The type, id and property values of an item, the items it refers to by id. */
    private static String text(ConfigurationItem item, boolean maskPasswords) {
        // The header is the type and the id, followed by one "name = value" line for each non-null
        // property, in descriptor order.
        StringBuilder text = new StringBuilder(item.getType() + " " + item.getId());
        for (PropertyDescriptor property : Descriptor.of(item.getClass()).getPropertyDescriptors()) {
            if (property.get(item) != null) {
                text.append('\n').append(property.getName()).append(" = ").append(maskPasswords && property.isPassword() ? "********" : property.get(item));
            }
        }
        return text.toString();
    }
}
