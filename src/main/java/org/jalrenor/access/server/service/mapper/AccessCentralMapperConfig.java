package org.jalrenor.access.server.service.mapper;

import org.mapstruct.MapperConfig;
import org.mapstruct.ReportingPolicy;

/**
 * Settings every proto mapper shares: Spring beans, unmapped targets ignored, and the shared
 * conversions of AccessBaseMapper.
 */
@MapperConfig(componentModel = "spring", unmappedTargetPolicy = ReportingPolicy.IGNORE, uses = AccessBaseMapper.class)
public interface AccessCentralMapperConfig {
}
