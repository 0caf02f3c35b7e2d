/*
 * Decides whether a task stays in a listing by mapping its taskType metadata to the permission it
 * needs on the task's environment. test reads the environment_id and taskType metadata, and when
 * both are present it checks one permission per type through the static hasPermission helpers,
 * which ask each Permission's handler. When either value is missing, the task is kept with no
 * check. As a Predicate over TaskState, it can be passed straight to a stream or collection
 * filter.
 */
package com.torrotro.deployit.core.rest.api.support;

import com.torrotro.deployit.engine.api.execution.TaskState;
import com.torrotro.deployit.security.permission.DeployitPermissions;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.deployit.task.TaskMetadata;
import com.torrotro.deployit.task.TaskType;

import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskPermissionFilter implements Predicate<TaskState> {
    private static final Logger logger = LoggerFactory.getLogger(TaskPermissionFilter.class);

    @Override
    public boolean test(TaskState taskState) {
        // A null here sends the task to the include-all branch below.
        String envId = TaskMetadata.getMetadata(taskState, "environment_id");
        TaskType taskType = getTaskType(taskState);

        // Both values must be present before any check runs; for example, a task with taskType
        // UPGRADE but no environment_id is included without a permission lookup.
        if (envId != null && taskType != null) {
            switch (taskType) {
                case INITIAL:
                    if (hasPermission(DeployitPermissions.DEPLOY_INITIAL, envId)) {
                        logger.debug("including task {} user has initial deploy rights on {}", taskState.getId(), envId);
                        return true;
                    }
                    break;
                case UPGRADE:
                    if (hasPermission(DeployitPermissions.DEPLOY_UPGRADE, envId)) {
                        logger.debug("including task {} user has upgrade rights on {}", taskState.getId(), envId);
                        return true;
                    }
                    break;
                case INSPECTION:
                    // Discovery is checked through the one-argument overload, which passes a null
                    // id, so the task's environment plays no part in this case.
                    if (hasPermission(DeployitPermissions.DISCOVERY)) {
                        logger.debug("including task {} user has discovery rights", taskState.getId());
                        return true;
                    }
                    break;
                case CONTROL:
                    if (hasPermission(DeployitPermissions.CONTROLTASK_EXECUTE, envId)) {
                        logger.debug("including task {} user has controltask rights on {}", taskState.getId(), envId);
                        return true;
                    }
                    break;
                case UNDEPLOY:
                    if (hasPermission(DeployitPermissions.UNDEPLOY, envId)) {
                        logger.debug("including task {} user has undeploy rights on {}", taskState.getId(), envId);
                        return true;
                    }
                    break;
                case ROLLBACK:
                    // Either upgrade or initial deploy rights are enough; the upgrade check runs
                    // first, and when it passes the initial check is skipped.
                    if (hasPermission(DeployitPermissions.DEPLOY_UPGRADE, envId)
                            || hasPermission(DeployitPermissions.DEPLOY_INITIAL, envId)) {
                        logger.debug("including task {} user has undeploy rights on {}", taskState.getId(), envId);
                        return true;
                    }
                    break;
            }
            // Reached when the matching permission check fails or the type is a TaskType constant
            // with no case above, so a typed task with an environment is excluded unless a case
            // grants it.
            return false;

        } else {
            logger.debug("including non deployment task {}", taskState.getId());
            return true;
        }

    }

    /**
     * A missing taskType, or a name that is no TaskType constant, maps to null, so the task is treated as a
     * non-deployment task.
     */
    private TaskType getTaskType(TaskState taskState) {
        try {
            return TaskType.valueOf(TaskMetadata.getMetadata(taskState, "taskType"));
        } catch (IllegalArgumentException | NullPointerException e) {
            return null;
        }
    }

    /**
     * Overload for permissions not tied to an id; it forwards a null id to the handler.
     */
    protected static boolean hasPermission(Permission permission) {
        return hasPermission(permission, null);
    }

    protected static boolean hasPermission(Permission permission, String id) {
        // The result comes only from the handler that the Permission supplies for the given id.
        return permission.getPermissionHandler().hasPermission(id);
    }


}
