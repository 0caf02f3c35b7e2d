/*
 * Tells whether the user signed in on the current thread is an admin; with no user, the answer is
 * false.
 */
package com.torrotro.deployit.security.permission;

import com.torrotro.deployit.security.UsersPropertiesSignIn;

public class PermissionHelper {

    public static boolean isCurrentUserAdmin() {
        UsersPropertiesSignIn.User user = UsersPropertiesSignIn.getCurrentUser();
        return user != null && user.isAdmin();
    }
}
