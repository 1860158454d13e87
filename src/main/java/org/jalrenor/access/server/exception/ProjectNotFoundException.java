/*
 * A NotFoundException for a missing project; catching NotFoundException catches it, and both
 * constructors pass through.
 */
package org.jalrenor.access.server.exception;

/**
 * The requested project does not exist.
 */
public class ProjectNotFoundException extends NotFoundException {

    public ProjectNotFoundException(String message) {
        super(message);
    }

    public ProjectNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
