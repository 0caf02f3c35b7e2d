/*
 * A filter checks each JAX-RS request before resource matching, using the user names and passwords
 * in a users properties file. The user it finds, or null, goes into a per-thread slot that
 * PermissionHandler and PermissionHelper read later, so their checks see that user only when they
 * run on the request's thread.
 */
package com.torrotro.deployit.security;

import com.torrotro.deployit.ServerConfiguration;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.springframework.stereotype.Component;

/**
 * Stand-in for the sign-in service: every request authenticates with HTTP Basic against conf/users.properties
 * ({@code name=password[,admin]} and {@code grants.name=permission [ci id], ...}); anything else gets 401.
 */
@Component
@Provider
@PreMatching
public class UsersPropertiesSignIn implements ContainerRequestFilter {

    /**
     * The filter sets this on every request, failed ones included, so a user left on a pooled
     * thread by an earlier request is replaced.
     */
    private static final ThreadLocal<User> CURRENT = new ThreadLocal<>();

    private final Properties users;

    public UsersPropertiesSignIn() {
        this(ServerConfiguration.getInstance().readProperties("users.properties"));
    }

    public UsersPropertiesSignIn(Properties users) {
        this.users = users;
    }

    @Override
    public void filter(ContainerRequestContext request) {
        User user = authenticate(request.getHeaderString(HttpHeaders.AUTHORIZATION));
        CURRENT.set(user);
        if (user == null) {
            request.abortWith(Response.status(Response.Status.UNAUTHORIZED).header(HttpHeaders.WWW_AUTHENTICATE, "Basic realm=\"deployit\"").build());
        }
    }

    /** The user of a Basic authorization header, or null when it names no user or the wrong password. */
    public User authenticate(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        // Decodes the text after "Basic " and splits it at the first colon only, so "bob:a:b"
        // gives the name bob and the password a:b; malformed Base64 makes the decoder throw
        // IllegalArgumentException.
        String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        // Names that start with "grants." are refused, so grant entries cannot be used as
        // accounts; a header without a colon gives one element and is rejected just below.
        String entry = credentials[0].startsWith("grants.") ? null : users.getProperty(credentials[0]);
        if (entry == null || credentials.length < 2) {
            return null;
        }
        String[] passwordAndRole = entry.split(",");
        if (!passwordAndRole[0].trim().equals(credentials[1])) {
            return null;
        }
        // For an entry such as "secret, admin", the first part is the password and the second
        // marks an admin; trimming allows spaces around the comma.
        boolean admin = passwordAndRole.length > 1 && "admin".equals(passwordAndRole[1].trim());
        // A user with no grants entry gets the split of an empty string: a single empty grant that
        // matches no named permission.
        return new User(admin, users.getProperty("grants." + credentials[0], "").split(","));
    }

    public static User getCurrentUser() {
        return CURRENT.get();
    }

    public static void setCurrentUser(User user) {
        CURRENT.set(user);
    }

    public static class User {
        private final boolean admin;
        private final String[] grants;

        User(boolean admin, String[] grants) {
            this.admin = admin;
            this.grants = grants;
        }

        public boolean isAdmin() {
            return admin;
        }

        /** A grant with an id covers that id and the ids below it; a grant without one covers every id. */
        public boolean holds(String permission, String id) {
            if (admin) {
                return true;
            }
            for (String grant : grants) {
                String[] parts = grant.trim().split("\\s+", 2);
                // The grant "read Environments/dev" holds for read on Environments/dev and
                // Environments/dev/app but not on Environments/development; a null id matches only
                // grants that name no id.
                if (parts[0].equals(permission)
                        && (parts.length == 1 || id != null && (id.equals(parts[1]) || id.startsWith(parts[1] + "/")))) {
                    return true;
                }
            }
            return false;
        }
    }
}
