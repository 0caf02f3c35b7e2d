/*
 * Turns a DeployedApplication into a Deployment of the given type, with a fresh random UUID as its
 * id, seeded with the application's current deployeds.
 */
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.engine.api.dto.Deployment;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

public class DeploymentWriter {

    public static Deployment createDeployment(DeployedApplication deployedApplication, Deployment.DeploymentType type) {
        Deployment deployment = new Deployment();
        deployment.setId(UUID.randomUUID().toString());
        deployment.setDeploymentType(type);
        deployment.setDeployedApplication(deployedApplication);
        // The list handed over is a new ArrayList, so later changes to the application's
        // collection are not seen through it, although the items are the same objects.
        deployment.addAll(convertDeployeds(deployedApplication.getDeployeds()));
        return deployment;
    }

    public static List<ConfigurationItem> convertDeployeds(Collection<? extends ConfigurationItem> deployeds) {
        return new ArrayList<>(deployeds);
    }
}
