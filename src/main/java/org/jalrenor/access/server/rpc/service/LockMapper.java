/*
 * MapStruct mapping, exposed as a Spring bean, from a lock acquire request to a LockEntity.
 */
package org.jalrenor.access.server.rpc.service;

import org.jalrenor.access.proto.generated.AcquireRequest;
import org.jalrenor.access.server.service.lock.LockEntity;
import org.jalrenor.access.server.service.mapper.AccessCentralMapperConfig;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;

@Mapper(config = AccessCentralMapperConfig.class, uses = ProtoMapper.class,
        componentModel = "spring")
public interface LockMapper {

    /**
     * modified comes from the clock at mapping time, not from the request.
     */
    @Mapping(target = "modified", expression = "java(org.jalrenor.common.ClockUtils.epochMillis())")
    LockEntity toEntity(AcquireRequest acquireRequest);
}
