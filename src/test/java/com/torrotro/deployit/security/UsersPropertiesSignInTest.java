package com.torrotro.deployit.security;

import com.torrotro.deployit.security.permission.PermissionHelper;

import java.nio.charset.StandardCharsets;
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

    private final UsersPropertiesSignIn signIn = new UsersPropertiesSignIn(users());

    private static Properties users() {
        Properties users = new Properties();
        users.setProperty("admin", "secret,admin");
        users.setProperty("dev", "pw");
        users.setProperty("grants.dev", "read, deploy#initial Environments/Dev");
        return users;
    }

    private static String basic(String credentials) {
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }

    private void signInAs(String credentials) {
        UsersPropertiesSignIn.setCurrentUser(signIn.authenticate(basic(credentials)));
    }

    @AfterEach
    void signOut() {
        UsersPropertiesSignIn.setCurrentUser(null);
    }

    @Test
    void refusesUnknownUsersAndWrongPasswords() {
        assertNull(signIn.authenticate(basic("dev:wrong")));
        assertNull(signIn.authenticate(basic("nobody:pw")));
        assertNull(signIn.authenticate(null));
    }

    @Test
    void grantOnIdCoversIdsBelowItButNoSibling() {
        signInAs("dev:pw");
        assertTrue(DEPLOY_INITIAL.getPermissionHandler().hasPermission("Environments/Dev"));
        assertTrue(DEPLOY_INITIAL.getPermissionHandler().hasPermission("Environments/Dev/App"));
        assertFalse(DEPLOY_INITIAL.getPermissionHandler().hasPermission("Environments/Dev2"));
        assertFalse(DEPLOY_INITIAL.getPermissionHandler().hasPermission(null));
        assertFalse(UNDEPLOY.getPermissionHandler().hasPermission("Environments/Dev"));
    }

    @Test
    void grantWithoutIdCoversEveryId() {
        signInAs("dev:pw");
        assertTrue(READ.getPermissionHandler().hasPermission(null));
        assertTrue(READ.getPermissionHandler().hasPermission("Applications/Any"));
        assertFalse(PermissionHelper.isCurrentUserAdmin());
    }

    @Test
    void adminHoldsAll() {
        signInAs("admin:secret");
        assertTrue(PermissionHelper.isCurrentUserAdmin());
        assertTrue(UNDEPLOY.getPermissionHandler().hasPermission("Environments/Test"));
    }
}
