package org.jalrenor.access.server.rpc.service.platformconfig;

/**
 * An interface to be implemented by classes that need to close and clean up resources.
 */
public interface GrpcClosable {
    /**
     * Clean up held resources.
     */
    void cleanUP();
}
