/*
 * A DeployitException that carries a plain message.
 */
package com.torrotro.deployit.security;

import com.torrotro.deployit.engine.spi.exception.DeployitException;

public class PermissionDeniedException extends DeployitException {

    public PermissionDeniedException(String message) {
        // Passes the message as the single argument of a %s pattern rather than as the pattern
        // itself.
        super("%s", message);
    }

    public static PermissionDeniedException withMessage(String message) {
        return new PermissionDeniedException(message);
    }
}
