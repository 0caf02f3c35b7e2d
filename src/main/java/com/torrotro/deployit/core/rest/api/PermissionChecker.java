/*
 * Checks deploy permissions on environments through the inherited AbstractSecuredResource check,
 * which takes an environment id. For a deployment with required groups, the main deployment is
 * checked first, then each group in list order and each deployment within it in order. Every
 * deployment's permission depends on its type and on the environment of its deployed application.
 */
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource;
import com.torrotro.deployit.engine.api.dto.Deployment;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.plugin.api.udm.Environment;
import com.torrotro.deployit.security.permission.Permission;

import java.util.List;

import org.springframework.stereotype.Component;

import static com.torrotro.deployit.security.permission.DeployitPermissions.DEPLOY_INITIAL;
import static com.torrotro.deployit.security.permission.DeployitPermissions.DEPLOY_UPGRADE;
import static com.torrotro.deployit.security.permission.DeployitPermissions.UNDEPLOY;

@Component
public class PermissionChecker extends AbstractSecuredResource {

    public void checkPermission(Permission permission, Environment environment) {
        checkPermission(permission, environment.getId());
    }

    /** Each deployment needs the permission of its type on its environment. */
    public void checkPermission(Deployment deployment, List<List<Deployment>> groups) {
        check(deployment);
        groups.forEach(group -> group.forEach(this::check));
    }

    private void check(Deployment deployment) {
        // INITIAL maps to DEPLOY_INITIAL and UPDATE to DEPLOY_UPGRADE. Any other type maps to
        // UNDEPLOY.
        Permission permission = deployment.isOfType(Deployment.DeploymentType.INITIAL) ? DEPLOY_INITIAL
                : deployment.isOfType(Deployment.DeploymentType.UPDATE) ? DEPLOY_UPGRADE : UNDEPLOY;
        // The deployed application is cast to DeployedApplication, and any other kind fails with
        // ClassCastException.
        checkPermission(permission, ((DeployedApplication) deployment.getDeployedApplication()).getEnvironment());
    }
}
