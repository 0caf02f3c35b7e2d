/*
 * Deployment state that DeploymentService passes back and forth: the kind of deployment, the
 * deployed application, its deployeds, and the deployments it requires, grouped in order. The two
 * lists are created on first read, so callers can add to them even when XStream left them unset.
 */
package com.torrotro.deployit.engine.api.dto;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("deployment")
public class Deployment extends AbstractDto {

    /**
     * The kind of deployment, which the prepare calls in DeploymentService distinguish as initial,
     * update and undeploy.
     */
    public enum DeploymentType {
        INITIAL, UPDATE, UNDEPLOYMENT
    }

    private String id;
    private DeploymentType deploymentType;
    private ConfigurationItem deployedApplication;
    // XStream leaves absent fields null, so the getters make the lists
    private List<ConfigurationItem> deployeds;
    /**
     * Each inner list is one group of required deployments; the outer list keeps the groups in
     * order.
     */
    private List<List<Deployment>> groupedRequiredDeployments;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public DeploymentType getDeploymentType() {
        return deploymentType;
    }

    public void setDeploymentType(DeploymentType deploymentType) {
        this.deploymentType = deploymentType;
    }

    /**
     * Compares by identity; this is correct for enum constants, and isOfType(null) is true while
     * no type is set.
     */
    public boolean isOfType(DeploymentType type) {
        return deploymentType == type;
    }

    public ConfigurationItem getDeployedApplication() {
        return deployedApplication;
    }

    public void setDeployedApplication(ConfigurationItem deployedApplication) {
        this.deployedApplication = deployedApplication;
    }

    public List<ConfigurationItem> getDeployeds() {
        if (deployeds == null) {
            deployeds = new ArrayList<>();
        }
        return deployeds;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show up in this deployment.
     */
    public void setDeployeds(List<ConfigurationItem> deployeds) {
        this.deployeds = deployeds;
    }

    /**
     * Goes through the getter, so this works even before any deployeds exist.
     */
    public void addAll(Collection<? extends ConfigurationItem> cis) {
        getDeployeds().addAll(cis);
    }

    public List<List<Deployment>> getGroupedRequiredDeployments() {
        if (groupedRequiredDeployments == null) {
            groupedRequiredDeployments = new ArrayList<>();
        }
        return groupedRequiredDeployments;
    }

    public void setGroupedRequiredDeployments(List<List<Deployment>> groupedRequiredDeployments) {
        this.groupedRequiredDeployments = groupedRequiredDeployments;
    }

    /** The required deployments of all groups, in order. */
    public List<Deployment> getRequiredDeployments() {
        // Flattens the groups in order: groups [[a, b], [c]] give [a, b, c]. The result is a new
        // list, so changes to it don't reach the groups.
        return getGroupedRequiredDeployments().stream().flatMap(List::stream).collect(Collectors.toList());
    }

    @Override
    public String toString() {
        // Fields that are still unset print as null, for example "null deployment null of null".
        return deploymentType + " deployment " + id + " of " + deployedApplication;
    }
}
