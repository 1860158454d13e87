/*
 * Immutable value form of a service node. revision is a boxed Long and may be null, while created
 * and lastUpdated default to zero.
 */
package org.jalrenor.access.server.model;

import java.util.List;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.common.ServiceId;

@Value
@Builder(builderClassName = "Builder")
public class ServiceNodeImpl implements ServiceNode {
    ServiceId serviceId;
    String nodeId;
    String routerId;
    String state;
    String ip;
    String availabilityZoneId;
    List<Endpoint> endpoints;
    String version;
    Long revision;
    long created;
    long lastUpdated;
}
