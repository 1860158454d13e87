package org.jalrenor.access.server.model.mapping.event;

/**
 * Published once an import of users and groups has ended; stream subscribers are then completed.
 */
public class ImportEndEvent {
}
