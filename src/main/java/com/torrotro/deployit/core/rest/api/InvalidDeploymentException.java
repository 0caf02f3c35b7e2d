package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.engine.api.dto.Deployment;
import com.torrotro.deployit.engine.spi.exception.DeployitException;

/** A deployment that cannot go on; made from the deployment, it carries it with its validation messages. */
public class InvalidDeploymentException extends DeployitException {

    private final transient Deployment deployment;

    public InvalidDeploymentException(String message) {
        super("%s", message);
        this.deployment = null;
    }

    public InvalidDeploymentException(Deployment deployment) {
        super("Deployment [%s] is invalid", deployment.getId());
        this.deployment = deployment;
    }

    public Deployment getDeployment() {
        return deployment;
    }
}
