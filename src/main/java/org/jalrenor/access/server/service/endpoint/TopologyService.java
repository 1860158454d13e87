package org.jalrenor.access.server.service.endpoint;

import java.util.List;

import org.jalrenor.access.server.model.ServiceNode;

/**
 * The services and nodes of the cluster, as their heartbeats report them.
 */
public interface TopologyService {

    void record(ServiceNode... serviceNodes);

    /**
     * Marks the given nodes, whose heartbeat was cut short, as lost.
     */
    void recordLost(List<ServiceNode> serviceNodes);

    /**
     * Records a failed heartbeat stream and returns the message describing it.
     */
    String onError(List<ServiceNode> serviceNodes, Throwable error);
}
