/*
 * Keeps the latest reported ServiceNode of each node in a concurrent map keyed by the string
 * serviceId/nodeId. record inserts or overwrites entries, recordLost removes them, and onError
 * removes the given nodes before building an error message from the failure.
 */
package org.jalrenor.access.server.service.endpoint;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.model.ServiceNode;
import org.springframework.stereotype.Service;

/**
 * In-memory topology: the last heartbeat of each node, keyed by service id and node id.
 */
@Slf4j
@Service
public class TopologyServiceImpl implements TopologyService {
    private final Map<String, ServiceNode> nodes = new ConcurrentHashMap<>();

    @Override
    public void record(ServiceNode... serviceNodes) {
        for (ServiceNode node : serviceNodes) {
            // A repeated heartbeat from the same node overwrites its earlier entry instead of
            // adding a second one.
            nodes.put(key(node), node);
        }
    }

    @Override
    public void recordLost(List<ServiceNode> serviceNodes) {
        serviceNodes.forEach(node -> {
            log.debug("Lost heartbeat of serviceId: {} nodeId: {}", node.getServiceId(), node.getNodeId());
            nodes.remove(key(node));
        });
    }

    @Override
    public String onError(List<ServiceNode> serviceNodes, Throwable error) {
        // A null list means there are no nodes to drop, so only the message is built.
        if (serviceNodes != null) {
            recordLost(serviceNodes);
        }
        return "Heartbeat stream failed: " + error.getMessage();
    }

    private static String key(ServiceNode node) {
        return node.getServiceId() + "/" + node.getNodeId();
    }
}
