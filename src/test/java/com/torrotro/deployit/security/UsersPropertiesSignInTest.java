/*
 * Checks sign-in from a users properties table and the permission rules that apply to the
 * signed-in user. signIn authenticates one set of credentials against a fixed table and installs
 * the result, null included, as the current user. The permission handlers are then queried with
 * ids, and signOut resets the user after each test.
 */
package com.torrotro.deployit.security;

import com.torrotro.deployit.security.permission.PermissionHelper;

import java.util.Base64;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static com.torrotro.deployit.security.permission.DeployitPermissions.DEPLOY_INITIAL;
import static com.torrotro.deployit.security.permission.DeployitPermissions.UNDEPLOY;
import static com.torrotro.deployit.security.permission.PlatformPermissions.READ;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UsersPropertiesSignInTest {

    private static UsersPropertiesSignIn.User signIn(String credentials) {
        Properties users = new Properties();
        // Each value is the password, optionally followed by a role after a comma. Grants for a
        // user sit under grants.<name>.
        users.setProperty("admin", "secret,admin");
        users.setProperty("dev", "pw");
        users.setProperty("grants.dev", "read, deploy#initial Environments/Dev");
        // authenticate returns null when the user is unknown or the password is wrong, and that
        // null is still installed as the current user.
        UsersPropertiesSignIn.User user = new UsersPropertiesSignIn(users).authenticate("Basic " + Base64.getEncoder().encodeToString(credentials.getBytes()));
        UsersPropertiesSignIn.setCurrentUser(user);
        return user;
    }

    @AfterEach
    void signOut() {
        UsersPropertiesSignIn.setCurrentUser(null);
    }

    @Test
    void refusesUnknownUsersAndWrongPasswords() {
        assertNull(signIn("dev:wrong"));
        assertNull(signIn("nobody:pw"));
        // With no current user even the read permission is refused.
        assertFalse(READ.getPermissionHandler().hasPermission(null));
    }

    @Test
    void grantOnIdCoversIdsBelowItButNoSiblingAndGrantWithoutIdCoversAll() {
        signIn("dev:pw");
        // A grant on Environments/Dev covers ids below it, such as Environments/Dev/App.
        assertTrue(DEPLOY_INITIAL.getPermissionHandler().hasPermission("Environments/Dev/App"));
        // Environments/Dev2 shares the string prefix but is a sibling, so ids are matched by path
        // segment, not by text.
        assertFalse(DEPLOY_INITIAL.getPermissionHandler().hasPermission("Environments/Dev2"));
        // A null id is not covered by a grant that names an id.
        assertFalse(DEPLOY_INITIAL.getPermissionHandler().hasPermission(null));
        // Only the permissions listed in the grants are held, so undeploy is refused even on Dev.
        assertFalse(UNDEPLOY.getPermissionHandler().hasPermission("Environments/Dev"));
        // The read grant names no id, so it covers any id.
        assertTrue(READ.getPermissionHandler().hasPermission("Applications/Any"));
        assertFalse(PermissionHelper.isCurrentUserAdmin());
    }

    @Test
    void adminHoldsAll() {
        signIn("admin:secret");
        // The admin role holds every permission on any id without any grants.
        assertTrue(PermissionHelper.isCurrentUserAdmin() && UNDEPLOY.getPermissionHandler().hasPermission("Environments/Test"));
    }
}
