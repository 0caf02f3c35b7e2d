/*
 * Reports use of deprecated features as a warning in the log.
 */
package com.torrotro.deployit.plugin.api;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Deprecations {

    private static final Logger logger = LoggerFactory.getLogger(Deprecations.class);

    public static void deprecated(String message, Object... args) {
        // Uses SLF4J {} placeholders rather than String.format, unlike DeployitException.
        logger.warn(message, args);
    }
}
