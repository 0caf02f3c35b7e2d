/*
 * Permission checks for resources. hasPermission asks the permission's own handler, with an id or
 * with null, and checkPermission turns a refusal into a PermissionDeniedException.
 */
package com.torrotro.deployit.core.rest.secured;

import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.deployit.security.permission.Permission;

public abstract class AbstractSecuredResource {

    protected void checkPermission(Permission permission) {
        checkPermission(permission, null);
    }

    protected void checkPermission(Permission permission, String id) {
        if (!hasPermission(permission, id)) {
            // The message names the id only when one is given, as in You need X permission on Y.
            throw PermissionDeniedException.withMessage(id == null
                    ? String.format("You need %s permission", permission)
                    : String.format("You need %s permission on %s", permission, id));
        }
    }

    protected boolean hasPermission(Permission permission) {
        return hasPermission(permission, null);
    }

    protected boolean hasPermission(Permission permission, String id) {
        return permission.getPermissionHandler().hasPermission(id);
    }
}
