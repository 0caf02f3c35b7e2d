/*
 * Records one version deployed to one environment, the deployeds it consists of, whether its
 * dependencies are to be undeployed with it, and placeholders left unresolved.
 */
package com.torrotro.deployit.plugin.api.udm;

import com.torrotro.deployit.plugin.api.reflect.Property;

import java.util.LinkedHashSet;
import java.util.Set;

public class DeployedApplication extends BaseConfigurationItem {

    @Property(required = true)
    private Version version;

    @Property(required = true)
    private Environment environment;

    /**
     * DeploymentService replaces this set when it plans a deployment; a linked set keeps deployeds
     * in the order they were added.
     */
    private Set<Deployed> deployeds = new LinkedHashSet<>();

    /**
     * False until it is set.
     */
    private boolean undeployDependencies;

    private Set<String> unresolvedPlaceholders = new LinkedHashSet<>();

    public Version getVersion() {
        return version;
    }

    public void setVersion(Version version) {
        this.version = version;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    public Set<Deployed> getDeployeds() {
        return deployeds;
    }

    /**
     * Keeps the given set itself, so later changes the caller makes to that set show up here.
     */
    public void setDeployeds(Set<Deployed> deployeds) {
        this.deployeds = deployeds;
    }

    public boolean isUndeployDependencies() {
        return undeployDependencies;
    }

    public void setUndeployDependencies(boolean undeployDependencies) {
        this.undeployDependencies = undeployDependencies;
    }

    public void setUnresolvedPlaceholders(Set<String> unresolvedPlaceholders) {
        this.unresolvedPlaceholders = unresolvedPlaceholders;
    }
}
