/*
 * Named permissions for deployment, task preview, control task and discovery actions; grants in
 * the users file must spell these names exactly.
 */
package com.torrotro.deployit.security.permission;

public class DeployitPermissions {
    public static final Permission DEPLOY_INITIAL = new Permission("deploy#initial");
    public static final Permission DEPLOY_UPGRADE = new Permission("deploy#upgrade");
    public static final Permission UNDEPLOY = new Permission("deploy#undeploy");
    public static final Permission TASK_PREVIEWSTEP = new Permission("task#preview_step");
    public static final Permission CONTROLTASK_EXECUTE = new Permission("controltask#execute");
    public static final Permission DISCOVERY = new Permission("discovery");
}
