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
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import static com.google.common.collect.Maps.uniqueIndex;

/** Plans deployments: the changes of each deployed application and its deployeds, and the task that applies them. */
@Component
public class DeploymentService {

    public MultiDeltaSpecification prepareInitialSpecification(Deployment deployment, Map<String, DeployedApplication> existing) {
        return new MultiDeltaSpecification("INITIAL", (DeployedApplication) deployment.getDeployedApplication(), specifications(deployment, existing));
    }

    public MultiDeltaSpecification prepareUpgradeSpecification(Deployment deployment, Map<String, DeployedApplication> existing) {
        return new MultiDeltaSpecification("UPGRADE", (DeployedApplication) deployment.getDeployedApplication(), specifications(deployment, existing));
    }

    /** The required deployments first, then the deployment itself. */
    private static List<DeltaSpecification> specifications(Deployment deployment, Map<String, DeployedApplication> existing) {
        List<DeltaSpecification> specifications = new ArrayList<>();
        for (Deployment required : deployment.getRequiredDeployments()) {
            specifications.add(specification(required, existing));
        }
        specifications.add(specification(deployment, existing));
        return specifications;
    }

    /** Creates what is new, modifies what changed and destroys what is gone, compared with the existing deployed application. */
    private static DeltaSpecification specification(Deployment deployment, Map<String, DeployedApplication> existing) {
        DeployedApplication deployedApplication = (DeployedApplication) deployment.getDeployedApplication();
        Set<Deployed> deployeds = deployment.getDeployeds().stream().filter(Deployed.class::isInstance).map(Deployed.class::cast)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        deployedApplication.setDeployeds(deployeds);
        DeployedApplication previous = existing.get(deployedApplication.getId());
        List<Delta> deltas = new ArrayList<>();
        if (previous == null) {
            deployeds.forEach(deployed -> deltas.add(new Delta(Delta.Operation.CREATE, null, deployed)));
            return new DeltaSpecification(new Delta(Delta.Operation.CREATE, null, deployedApplication), deltas);
        }
        Map<String, Deployed> old = new HashMap<>(uniqueIndex(previous.getDeployeds(), ConfigurationItem::getId));
        for (Deployed deployed : deployeds) {
            Deployed before = old.remove(deployed.getId());
            if (before == null) {
                deltas.add(new Delta(Delta.Operation.CREATE, null, deployed));
            } else if (!valuesOf(before).equals(valuesOf(deployed))) {
                deltas.add(new Delta(Delta.Operation.MODIFY, before, deployed));
            }
        }
        old.values().forEach(deployed -> deltas.add(new Delta(Delta.Operation.DESTROY, deployed, null)));
        return new DeltaSpecification(new Delta(Delta.Operation.MODIFY, previous, deployedApplication), deltas);
    }

    /** The type and property values of an item, with the items it refers to by id. */
    private static Map<String, Object> valuesOf(ConfigurationItem ci) {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("type", ci.getType());
        for (PropertyDescriptor property : Descriptor.of(ci.getClass()).getPropertyDescriptors()) {
            Object value = property.get(ci);
            if (value instanceof ConfigurationItem) {
                value = ((ConfigurationItem) value).getId();
            } else if (value instanceof Collection && property.getReferencedType() != null) {
                value = ((Collection<?>) value).stream().map(item -> ((ConfigurationItem) item).getId()).collect(Collectors.toSet());
            }
            values.put(property.getName(), value);
        }
        return values;
    }

    /** Destroys the deployed application and its deployeds, then those of the dependencies that go with it. */
    public MultiDeltaSpecification prepareUndeploymentWithDependencies(Deployment deployment) {
        List<DeltaSpecification> specifications = new ArrayList<>();
        List<Deployment> undeployments = new ArrayList<>();
        undeployments.add(deployment);
        undeployments.addAll(deployment.getRequiredDeployments());
        for (Deployment undeployment : undeployments) {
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
        for (DeltaSpecification deltaSpecification : specification.getSpecifications()) {
            List<StepState> steps = deltaSpecification.getDeltas().stream().map(DeploymentService::step).collect(Collectors.toList());
            blocks.add(new StepBlock("0_" + (blocks.size() + 1), describe(deltaSpecification.getDeployedApplication()), steps));
        }
        DeployedApplication deployedApplication = specification.getDeployedApplication();
        Map<String, String> metadata = new HashMap<>();
        metadata.put("taskType", specification.getTaskType());
        metadata.put("environment_id", deployedApplication.getEnvironment().getId());
        metadata.put("environment", deployedApplication.getEnvironment().getName());
        metadata.put("application", deployedApplication.getVersion().getApplication().getName());
        metadata.put("version", deployedApplication.getVersion().getName());
        String description = specification.getTaskType() + " of " + deployedApplication.getId() + " " + deployedApplication.getVersion().getName();
        return new TaskSpecification(description, new PhaseContainer("0", description, blocks), specification, metadata);
    }

    private static String describe(Delta delta) {
        DeployedApplication deployedApplication = (DeployedApplication) delta.getItem();
        String application = deployedApplication.getVersion().getApplication().getName() + " " + deployedApplication.getVersion().getName();
        switch (delta.getOperation()) {
            case CREATE:
                return "Deploy " + application + " on " + deployedApplication.getEnvironment().getName();
            case MODIFY:
                return "Update to " + application + " on " + deployedApplication.getEnvironment().getName();
            default:
                return "Undeploy " + application + " from " + deployedApplication.getEnvironment().getName();
        }
    }

    private static TaskStep step(Delta delta) {
        ConfigurationItem item = delta.getItem();
        String operation = delta.getOperation().name().charAt(0) + delta.getOperation().name().substring(1).toLowerCase();
        StringBuilder preview = new StringBuilder(delta.getOperation() + " " + item.getType() + " " + item.getId());
        for (PropertyDescriptor property : Descriptor.of(item.getClass()).getPropertyDescriptors()) {
            Object value = property.get(item);
            if (value != null) {
                preview.append('\n').append(property.getName()).append(" = ").append(property.isPassword() ? "********" : Objects.toString(value));
            }
        }
        return new TaskStep(operation + " " + item.getId(), preview.toString());
    }
}
