package org.jalrenor.access.server.service.metrics.providers;

import io.grpc.MethodDescriptor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.springframework.stereotype.Component;

/**
 * Connected-observer metrics of the stream managers, by stream name and call type, then per tenant.
 */
@Component
public class ConnectedObserverMetricsProvider {

    private final Map<String, Supplier<Map<String, StreamMetric>>> sources = new ConcurrentHashMap<>();

    public void register(String streamName, MethodDescriptor.MethodType type, Supplier<Map<String, StreamMetric>> metrics) {
        sources.put(streamName + "/" + type, metrics);
    }
}
