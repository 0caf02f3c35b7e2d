/*
 * Builds Deployment objects of two kinds: an initial deployment of a version to an environment, or
 * an update that moves an existing deployed application to a new version. Both start from a
 * DeployedApplication whose id comes from IdGenerator applied to the environment id and the
 * application id. For an initial deployment with server.resolve.application.dependencies on, the
 * version's dependencies are walked through the repository. Each application not yet deployed in
 * that environment becomes its own initial deployment, and all of these go into a single required
 * group.
 */
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.engine.api.dto.Deployment;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Application;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.plugin.api.udm.Environment;
import com.torrotro.deployit.plugin.api.udm.Version;
import com.torrotro.deployit.repository.ConfigurationItemData;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.SearchParameters;
import com.torrotro.deployit.server.api.util.IdGenerator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.google.common.collect.Maps.uniqueIndex;
import static com.torrotro.deployit.checks.Checks.checkArgument;
import static com.torrotro.deployit.core.rest.api.DeploymentUtils.castAndCheck;
import static com.torrotro.deployit.core.rest.api.DeploymentWriter.createDeployment;

@Component
public class DeploymentObjectGenerator {

    /**
     * Used to test which dependency applications already exist in the environment and to read the
     * dependency applications and versions.
     */
    @Autowired
    private RepositoryService repositoryService;

    /** A deployment of the version, requiring the deployment of each dependency not yet deployed when the server resolves them. */
    public Deployment forInitial(Version version, Environment environment) {
        // createDeployment gives the deployment a random id and copies the application's deployeds
        // as they are at this moment.
        Deployment deployment = createDeployment(newDeployedApplication(version, environment), Deployment.DeploymentType.INITIAL);
        List<Deployment> required = new ArrayList<>();
        if (ServerConfiguration.getInstance().isServerResolveApplicationDependencies()) {
            // One seen set is shared across the whole walk, so each missing dependency is added
            // once even when several versions depend on it.
            addRequiredDeployments(version, environment, required, new HashSet<>());
        }
        // All required deployments share one group, in the order they were collected. With none,
        // the grouped list is empty rather than holding one empty group.
        deployment.setGroupedRequiredDeployments(required.isEmpty() ? new ArrayList<>() : new ArrayList<>(List.of(required)));
        return deployment;
    }

    /** Dependencies of a dependency come before it. */
    private void addRequiredDeployments(Version version, Environment environment, List<Deployment> required, Set<String> seen) {
        // Keys are application names and values are version names. For example, the entry db ->
        // 1.2 checks whether db is deployed in the environment and, if it is not, reads the
        // version at db's application id followed by /1.2.
        for (Map.Entry<String, String> dependency : version.getDependencies().entrySet()) {
            String id = IdGenerator.generateId(environment.getId(), dependency.getKey());
            // exists() is asked first, so a dependency that is already deployed is never marked
            // seen and its own dependencies are not walked. seen.add returns false for a repeat,
            // which also stops cycles among missing dependencies.
            if (!repositoryService.exists(id) && seen.add(id)) {
                Version dependencyVersion = findVersion(dependency.getKey(), dependency.getValue());
                addRequiredDeployments(dependencyVersion, environment, required, seen);
                required.add(createDeployment(newDeployedApplication(dependencyVersion, environment), Deployment.DeploymentType.INITIAL));
            }
        }
    }

    private Version findVersion(String applicationName, String versionName) {
        List<ConfigurationItemData> applications = repositoryService.list(new SearchParameters().setType(Type.valueOf(Application.class)).setName(applicationName));
        // The name must match exactly one application. Both no match and several matches fail with
        // IllegalArgumentException.
        checkArgument(applications.size() == 1, "Cannot find application [%s]", applicationName);
        // The version id is the application id, a slash and the version name. castAndCheck refuses
        // anything at that id that is not a Version.
        return castAndCheck(repositoryService.read(applications.get(0).getId() + "/" + versionName), Version.class);
    }

    /** An update to the new version that carries the existing deployeds over to its like-named deployables. */
    public Deployment forUpdate(DeployedApplication existing, Version newVersion, Environment environment) {
        DeployedApplication deployedApplication = newDeployedApplication(newVersion, environment);
        // Carries over the existing application's undeploy-dependencies setting instead of taking
        // the new object's default.
        deployedApplication.setUndeployDependencies(existing.isUndeployDependencies());
        Deployment deployment = createDeployment(deployedApplication, Deployment.DeploymentType.UPDATE);
        // Guava's uniqueIndex throws IllegalArgumentException if two deployables of the new
        // version share a name.
        Map<String, Deployable> deployables = uniqueIndex(newVersion.getDeployables(), ConfigurationItem::getName);
        // A deployed whose deployable has no like-named counterpart in the new version is dropped.
        // A deployable that is new gets no deployed here.
        for (Deployed<?, ?> deployed : existing.getDeployeds()) {
            Deployable deployable = deployables.get(deployed.getDeployable().getName());
            if (deployable != null) {
                deployment.getDeployeds().add(copy(deployed, deployable));
            }
        }
        return deployment;
    }

    /**
     * Builds the copy from the descriptor of the deployed's runtime class and keeps the same id.
     * Every listed property is read from the original and set on the copy. The deployable property
     * is set last, so it refers to the new version's deployable, not the old one.
     */
    private static ConfigurationItem copy(Deployed<?, ?> deployed, Deployable deployable) {
        Descriptor descriptor = Descriptor.of(deployed.getClass());
        ConfigurationItem copy = descriptor.newInstance(deployed.getId());
        descriptor.getPropertyDescriptors().forEach(property -> property.set(copy, property.get(deployed)));
        descriptor.getPropertyDescriptor("deployable").set(copy, deployable);
        return copy;
    }

    /**
     * Sets only the id, version and environment. Everything else stays as the constructor leaves
     * it.
     */
    private static DeployedApplication newDeployedApplication(Version version, Environment environment) {
        DeployedApplication deployedApplication = new DeployedApplication();
        deployedApplication.setId(IdGenerator.generateId(environment.getId(), version.getApplication().getId()));
        deployedApplication.setVersion(version);
        deployedApplication.setEnvironment(environment);
        return deployedApplication;
    }
}
