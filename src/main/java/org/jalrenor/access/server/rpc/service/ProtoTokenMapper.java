/*
 * Maps a token create or refresh request into a TokenRequestEntityModel. grantType goes into
 * grantTypeString and tokenExtension into extension. forceRevocable, projectKey and
 * impersonatedTenantId are ignored, so this mapping leaves them unset.
 */
package org.jalrenor.access.server.rpc.service;

import org.jalrenor.access.proto.generated.TokenCreateRefreshRequest;
import org.jalrenor.access.server.service.mapper.AccessCentralMapperConfig;
import org.jalrenor.access.server.service.token.TokenRequestEntityModel;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

@Mapper(config = AccessCentralMapperConfig.class, uses = ProtoMapper.class, componentModel = "spring")
public interface ProtoTokenMapper {

    @Mappings({
            @Mapping(source = "grantType", target = "grantTypeString"),
            @Mapping(source = "tokenExtension", target = "extension"),
            @Mapping(target = "forceRevocable", ignore = true),
            @Mapping(target = "projectKey", ignore = true),
            @Mapping(target = "impersonatedTenantId", ignore = true)
    })
    TokenRequestEntityModel grpcTokenToTokenRequest(TokenCreateRefreshRequest tokenCreateRequest);

}
