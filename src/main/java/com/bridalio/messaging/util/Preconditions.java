package com.bridalio.messaging.util;

/**
 * Argument checks.
 */
public class Preconditions {
    private Preconditions() {
    }

    /**
     * Throws an {@link IllegalArgumentException} with the given message when the condition is false.
     */
    public static void checkArgument(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }
}
