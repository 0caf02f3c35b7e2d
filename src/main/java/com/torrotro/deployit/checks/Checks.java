/*
 * These guards throw IllegalArgumentException with a String.format message. checkTrue passes its
 * text through %s, so a percent sign in that text is not read as a format specifier.
 */
package com.torrotro.deployit.checks;

public class Checks {

    public static void checkArgument(boolean condition, String message, Object... args) {
        if (!condition) {
            throw new IllegalArgumentException(String.format(message, args));
        }
    }

    public static void checkNotNull(Object value, String name) {
        checkArgument(value != null, "%s must be given", name);
    }

    public static void checkTrue(boolean condition, String message) {
        checkArgument(condition, "%s", message);
    }
}
