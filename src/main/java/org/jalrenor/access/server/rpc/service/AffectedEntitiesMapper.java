/*
 * MapStruct generates a Spring bean implementing this interface. It converts the service-level
 * affected-entities result into the generated protobuf response. mapType translates between the
 * two enums of the same name, constant by constant name.
 */
package org.jalrenor.access.server.rpc.service;

import org.jalrenor.access.proto.generated.AffectedEntitiesResponse;
import org.jalrenor.access.proto.generated.AffectedEntitiesType;
import org.jalrenor.access.server.service.affected.entities.AffectedEntities;
import org.jalrenor.access.server.service.mapper.AccessCentralMapperConfig;
import org.mapstruct.Mapper;

@Mapper(config = AccessCentralMapperConfig.class, componentModel = "spring")
public interface AffectedEntitiesMapper {

    AffectedEntitiesResponse toAffectedEntitiesResponse(AffectedEntities affectedEntities);

    AffectedEntitiesType mapType(org.jalrenor.access.common.AffectedEntitiesType type);
}
