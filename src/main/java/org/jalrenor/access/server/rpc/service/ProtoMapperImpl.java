/*
 * An empty Spring component implementing ProtoMapper, so it relies only on the interface's default
 * methods.
 */
package org.jalrenor.access.server.rpc.service;

import org.springframework.stereotype.Component;

@Component
public class ProtoMapperImpl implements ProtoMapper {
}
