/*
 * Declares how a logged-in user and a service principal become the gRPC UserDetails and
 * ServiceDetails messages. User authorities become Authority messages that hold either a scope or
 * a role. Service authorities become plain scope strings. A null status becomes an empty string,
 * and group names are appended as GroupDetails after the main mapping.
 */
package org.jalrenor.access.server.rpc.service;

import java.util.Optional;

import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.proto.generated.Authority;
import org.jalrenor.access.proto.generated.GroupDetails;
import org.jalrenor.access.proto.generated.ServiceDetails;
import org.jalrenor.access.proto.generated.UserDetails;
import org.jalrenor.access.server.security.authentication.AccessGrantedAuthority;
import org.jalrenor.access.server.security.authentication.GrantedAuthorityType;
import org.jalrenor.access.server.service.auth.model.LoginServicePrincipal;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.jalrenor.access.server.service.mapper.AccessCentralMapperConfig;
import org.mapstruct.AfterMapping;
import org.mapstruct.CollectionMappingStrategy;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.Mappings;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.ReportingPolicy;
import org.springframework.security.core.GrantedAuthority;

@Mapper(
    config = AccessCentralMapperConfig.class,
    uses = ProtoMapper.class,
    componentModel = "spring",
    nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS,
    collectionMappingStrategy = CollectionMappingStrategy.ADDER_PREFERRED,
    unmappedTargetPolicy = ReportingPolicy.IGNORE)
public interface ProtoAccessUserMapper {

  /**
   * mfaStatus is written as the enum constant's name.
   */
  @Mappings({
    @Mapping(target = "authorityList", source = "authorities"),
    @Mapping(target = "groupAuthorityList", source = "groupAuthorities"),
    @Mapping(target = "mfaStatus", expression = "java(user.getMfaStatus().name())")
  })
  UserDetails toUserDetails(LoginUser user);

  /**
   * Each authority becomes a scope string through mapStringAuthority.
   */
  @Mapping(target = "scopeList", source = "authorities")
  ServiceDetails toServiceDetails(LoginServicePrincipal service);

  default String mapStringAuthority(GrantedAuthority authority) {
    return authority.getAuthority();
  }

  /**
   * Only an AccessGrantedAuthority of type TOKEN_SCOPE becomes a scope; every other authority,
   * including plain Spring ones, is sent as a role.
   */
  default Authority mapAuthority(GrantedAuthority authority) {
    if (authority instanceof AccessGrantedAuthority accessGrantedAuthority) {
      if (accessGrantedAuthority.getType() == GrantedAuthorityType.TOKEN_SCOPE) {
        return Authority.newBuilder().setScope(accessGrantedAuthority.getAuthority()).build();
      }
    }
    return Authority.newBuilder().setRole(authority.getAuthority()).build();
  }

  /**
   * A null status maps to an empty string instead of leaving the field unset.
   */
  default String mapStatus(UserStatus status) {
    return Optional.ofNullable(status).map(UserStatus::getName).orElse("");
  }

  @AfterMapping
  default void setGroupDetails(@MappingTarget UserDetails.Builder builder, LoginUser user) {
    builder.addAllGroups(
        user.getGroups().stream()
            .map(name -> GroupDetails.newBuilder().setName(name).build())
            .toList());
  }
}
