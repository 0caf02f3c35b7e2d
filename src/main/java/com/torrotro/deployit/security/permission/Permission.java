/*
 * A permission identified by its name, which gives out a handler that checks it for the current
 * user.
 */
package com.torrotro.deployit.security.permission;

public class Permission {

    private final String name;

    public Permission(String name) {
        this.name = name;
    }

    public String getPermissionName() {
        return name;
    }

    public PermissionHandler getPermissionHandler() {
        return new PermissionHandler(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
