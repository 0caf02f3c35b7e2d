/*
 * Finds which deployed applications on an environment can be undeployed along with a given one, in
 * rounds by dependency depth, and returns them as Scala lists. It loads every deployed application
 * on the environment once, then follows the dependency keys of the previous round's applications,
 * and a shared set records the ids that are already leaving.
 */
package com.torrotro.deployit.service.dependency;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.repository.ConfigurationItemData;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.SearchParameters;
import com.torrotro.deployit.server.api.util.IdGenerator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import scala.jdk.javaapi.CollectionConverters;

@Component
public class DependencyService {

    @Autowired
    private RepositoryService repositoryService;

    /**
     * The deployed applications of the same environment that the deployed application's version depends on, directly or
     * through each other, and that no other deployed application there still needs: the direct ones first, then theirs.
     */
    public scala.collection.immutable.List<scala.collection.immutable.List<DeployedApplication>> findDependencyGroupsToDeleteAndValidate(DeployedApplication deployedApplication) {
        String environmentId = deployedApplication.getEnvironment().getId();
        // An id counts as on the environment when it starts with the environment id and a slash,
        // so Environments/dev does not match Environments/dev2.
        List<DeployedApplication> onEnvironment = repositoryService.list(new SearchParameters().setType(Type.valueOf(DeployedApplication.class))).stream()
                .map(ConfigurationItemData::getId).filter(id -> id.startsWith(environmentId + "/"))
                .map(id -> (DeployedApplication) repositoryService.read(id)).collect(Collectors.toList());
        Set<String> leaving = new HashSet<>();
        // Adding the starting application first stops its own dependencies from counting as needed
        // by it.
        leaving.add(deployedApplication.getId());
        List<scala.collection.immutable.List<DeployedApplication>> groups = new ArrayList<>();
        List<DeployedApplication> current = List.of(deployedApplication);
        while (!current.isEmpty()) {
            List<DeployedApplication> group = new ArrayList<>();
            for (DeployedApplication leavingApplication : current) {
                for (String application : leavingApplication.getVersion().getDependencies().keySet()) {
                    String id = IdGenerator.generateId(environmentId, application);
                    // A dependency joins the round only if it is not already leaving, exists, and
                    // no staying application depends on it: if A needs B and C and D needs C,
                    // undeploying A removes B and keeps C.
                    if (!leaving.contains(id) && repositoryService.exists(id) && !isNeeded(application, onEnvironment, leaving)) {
                        group.add((DeployedApplication) repositoryService.read(id));
                        leaving.add(id);
                    }
                }
            }
            if (!group.isEmpty()) {
                groups.add(CollectionConverters.asScala(group).toList());
            }
            // The loop stops after a round that adds nothing, and an id in leaving is never added
            // again, so dependency cycles end the loop.
            current = group;
        }
        return CollectionConverters.asScala(groups).toList();
    }

    private static boolean isNeeded(String application, List<DeployedApplication> onEnvironment, Set<String> leaving) {
        return onEnvironment.stream().anyMatch(other -> !leaving.contains(other.getId()) && other.getVersion().getDependencies().containsKey(application));
    }
}
