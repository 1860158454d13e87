/*
 * Immutable value form of a node endpoint, built through its Builder class.
 */
package org.jalrenor.access.server.model;

import java.util.List;

import lombok.Builder;
import lombok.Value;

@Value
@Builder(builderClassName = "Builder")
public class EndpointImpl implements ServiceNode.Endpoint {
    List<String> paths;
    int port;
    boolean secure;
}
