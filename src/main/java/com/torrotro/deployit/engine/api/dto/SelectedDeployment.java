/*
 * Request body for the selected-deployable generation call: the deployable ids chosen by the
 * client, together with the Deployment to fill. Both are stored as given.
 */
package com.torrotro.deployit.engine.api.dto;

import java.util.List;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("selected-deployment")
public class SelectedDeployment extends AbstractDto {

    private List<String> selectedDeployableIds;
    private Deployment deployment;

    public SelectedDeployment(List<String> selectedDeployableIds, Deployment deployment) {
        this.selectedDeployableIds = selectedDeployableIds;
        this.deployment = deployment;
    }

    public List<String> getSelectedDeployableIds() {
        return selectedDeployableIds;
    }

    public Deployment getDeployment() {
        return deployment;
    }
}
