/*
 * MapStruct generates a Spring bean that converts enum values between the protobuf-generated
 * Action and ResourceType and the common Access enums. Constants listed in a ValueMapping go to
 * their given target, and all other constants map by matching name.
 */
package org.jalrenor.access.server.rpc.service;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jalrenor.access.common.Action;
import org.jalrenor.access.proto.generated.ResourceType;
import org.jalrenor.access.server.service.mapper.AccessCentralMapperConfig;
import org.mapstruct.Mapper;
import org.mapstruct.ValueMapping;
import org.mapstruct.ValueMappings;

/**
 * Mapper between gRPC definitions and the Access permission definitions.
 */
@Mapper(config = AccessCentralMapperConfig.class, componentModel = "spring")
public interface GrpcPermissionsEnumsMapper {

    /**
     * UNRECOGNIZED and NO_ACTION both become null, so callers must handle a null Action.
     */
    @ValueMappings({
            @ValueMapping(source = "UNRECOGNIZED", target = "<NULL>"),
            @ValueMapping(source = "NO_ACTION", target = "<NULL>")
    })
    Action toAction(org.jalrenor.access.proto.generated.Action action);

    /**
     * Both collection overloads call toResourceType on each element, so the result can contain
     * nulls for NO_RESOURCE_TYPE or UNRECOGNIZED entries.
     */
    List<org.jalrenor.access.common.ResourceType>  toResourceTypes(List<ResourceType> resourceTypes);
    Collection<org.jalrenor.access.common.ResourceType>  toResourceTypes(Set<ResourceType> resourceTypes);

    @ValueMappings({
            @ValueMapping(source = "UNRECOGNIZED", target = "<NULL>"),
            @ValueMapping(source = "NO_RESOURCE_TYPE", target = "<NULL>")
    })
    org.jalrenor.access.common.ResourceType  toResourceType(ResourceType resourceType);

    /**
     * All of these common types collapse to NO_RESOURCE_TYPE, so a round trip loses them. For
     * example, USER maps to NO_RESOURCE_TYPE here, and the mapping above then turns that back into
     * null, not USER.
     */
    @ValueMappings({
            @ValueMapping(source = "SERVICE", target = "NO_RESOURCE_TYPE"),
            @ValueMapping(source = "USER", target = "NO_RESOURCE_TYPE"),
            @ValueMapping(source = "GROUP", target = "NO_RESOURCE_TYPE"),
            @ValueMapping(source = "PERMISSION", target = "NO_RESOURCE_TYPE"),
            @ValueMapping(source = "CLEANUP_POLICY", target = "NO_RESOURCE_TYPE"),
            @ValueMapping(source = "ARCHIVE_POLICY", target = "NO_RESOURCE_TYPE"),
            @ValueMapping(source = "RESTORE_POLICY", target = "NO_RESOURCE_TYPE"),
            @ValueMapping(source = "GITHUB_REPO", target = "NO_RESOURCE_TYPE")
    })
    ResourceType toResourceType(org.jalrenor.access.common.ResourceType resourceType);
}
