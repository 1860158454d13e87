package org.jalrenor.access.server;

import org.springframework.stereotype.Component;

/**
 * Starts the server and tells whether it is ready to serve.
 */
@Component
public class AccessServerBootstrap {

    private volatile boolean ready;

    public boolean isReady() {
        return ready;
    }
}
