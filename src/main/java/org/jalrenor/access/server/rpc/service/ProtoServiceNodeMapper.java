/*
 * Declares MapStruct conversions from service-registry protobuf ServiceInfo and Endpoint messages
 * to the server's ServiceNode model, generated as a Spring bean that uses ProtoMapper for nested
 * values. The list method converts each element through grpcServiceInfoToServiceNode.
 */
package org.jalrenor.access.server.rpc.service;

import com.jalrenor.access.v1.serviceregistry.Serviceregistry;

import java.util.List;

import org.jalrenor.access.server.model.EndpointImpl;
import org.jalrenor.access.server.model.ServiceNode;
import org.jalrenor.access.server.model.ServiceNodeImpl;
import org.jalrenor.access.server.service.mapper.AccessCentralMapperConfig;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;

@Mapper(config = AccessCentralMapperConfig.class, uses = ProtoMapper.class, componentModel = "spring")
public interface ProtoServiceNodeMapper {

    List<ServiceNode> grpcServiceInfoListToServiceNodeList(List<Serviceregistry.ServiceInfo> serviceInfoList);

    /**
     * version and revision are left unset, and created and lastUpdated are fixed at 1 instead of
     * being read from the message; the protobuf repeated-field accessor endpointsList fills
     * endpoints through the endpoint method below.
     */
    @Mapping(target = "version", ignore = true)
    @Mapping(target = "revision", ignore = true)
    @Mapping(target = "created", expression = "java(1L)")
    @Mapping(target = "lastUpdated", expression = "java(1L)")
    @Mapping(source = "endpointsList", target = "endpoints")
    ServiceNodeImpl grpcServiceInfoToServiceNode(Serviceregistry.ServiceInfo serviceInfo);

    /**
     * legacyPathsList fills paths; the other fields are matched by name.
     */
    @Mapping(source = "legacyPathsList", target = "paths")
    EndpointImpl grpcServiceRegistryEndpointToServiceNodeEndpoint(Serviceregistry.Endpoint endpoint);
}
