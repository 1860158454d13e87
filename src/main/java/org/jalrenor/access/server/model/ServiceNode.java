package org.jalrenor.access.server.model;

import java.util.List;

import org.jalrenor.access.common.ServiceId;

/**
 * One node of a service, as its heartbeats report it.
 */
public interface ServiceNode {

    ServiceId getServiceId();

    String getNodeId();

    String getRouterId();

    String getState();

    String getIp();

    String getAvailabilityZoneId();

    List<Endpoint> getEndpoints();

    String getVersion();

    Long getRevision();

    long getCreated();

    long getLastUpdated();

    /**
     * A port the node serves on, with its paths.
     */
    interface Endpoint {

        List<String> getPaths();

        int getPort();

        boolean isSecure();
    }
}
