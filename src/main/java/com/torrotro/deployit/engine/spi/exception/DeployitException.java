/*
 * Unchecked exception whose message is a String.format pattern filled with the arguments, so a
 * literal percent sign must be written as %%.
 */
package com.torrotro.deployit.engine.spi.exception;

public class DeployitException extends RuntimeException {

    public DeployitException(String message, Object... args) {
        super(String.format(message, args));
    }

    public DeployitException(Throwable cause, String message, Object... args) {
        super(String.format(message, args), cause);
    }
}
