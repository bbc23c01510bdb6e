/*
 * Stand-in for the WaspDb library (net.rehacktive.waspdb), which no package registry serves.
 * Written from the app's calls in database/; only the members the app uses.
 */
package net.rehacktive.waspdb.internals.collision.exceptions;

/**
 * Thrown by {@link net.rehacktive.waspdb.WaspHash#remove(Object)} when the key is not stored.
 */
public class KeyNotFoundException extends RuntimeException {

    public KeyNotFoundException(String message) {
        super(message);
    }
}
