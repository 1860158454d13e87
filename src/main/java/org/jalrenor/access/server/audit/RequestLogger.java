package org.jalrenor.access.server.audit;

import org.jalrenor.access.server.service.audit.request.RequestLogEntry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes one line per served call to the request log.
 */
public final class RequestLogger {

    private static final Logger log = LoggerFactory.getLogger("org.jalrenor.access.request");

    private RequestLogger() {
    }

    public static void log(RequestLogEntry entry) {
        log.info(entry.toLogLine());
    }
}
