package com.torrotro.deployit.security.permission;

import com.torrotro.deployit.security.UsersPropertiesSignIn;

public class PermissionHandler {

    private final Permission permission;

    public PermissionHandler(Permission permission) {
        this.permission = permission;
    }

    /** A null id asks for a grant that is not tied to an id. */
    public boolean hasPermission(String id) {
        UsersPropertiesSignIn.User user = UsersPropertiesSignIn.getCurrentUser();
        return user != null && user.holds(permission.getPermissionName(), id);
    }
}
