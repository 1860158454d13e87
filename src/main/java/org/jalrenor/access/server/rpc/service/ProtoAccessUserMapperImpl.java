/*
 * Hand-written Spring implementation of ProtoAccessUserMapper that copies LoginUser and
 * LoginServicePrincipal fields onto fresh proto builders. It relies on the interface's default
 * methods for authorities, status and group details. An injected AccessBaseMapper converts the
 * realm and the service id. Null inputs give null results.
 */
package org.jalrenor.access.server.rpc.service;

import org.jalrenor.access.proto.generated.ServiceDetails;
import org.jalrenor.access.proto.generated.UserDetails;
import org.jalrenor.access.server.service.auth.model.LoginServicePrincipal;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.jalrenor.access.server.service.mapper.AccessBaseMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.stereotype.Component;

@Component
public class ProtoAccessUserMapperImpl implements ProtoAccessUserMapper {

    /**
     * Field-injected, and used only for realm and service id conversion.
     */
    @Autowired
    private AccessBaseMapper accessBaseMapper;

    @Override
    public UserDetails toUserDetails(LoginUser user) {
        if (user == null) {
            return null;
        }

        UserDetails.Builder userDetails = UserDetails.newBuilder();

        // Each user authority and group authority is converted by mapAuthority into a scope or
        // role message.
        if (user.getAuthorities() != null) {
            for (GrantedAuthority authority : user.getAuthorities()) {
                userDetails.addAuthority(mapAuthority(authority));
            }
        }
        if (user.getGroupAuthorities() != null) {
            for (GrantedAuthority groupAuthority : user.getGroupAuthorities()) {
                userDetails.addGroupAuthority(mapAuthority(groupAuthority));
            }
        }
        // Nullable references are checked before setting, since proto setters reject null.
        if (user.getUsername() != null) {
            userDetails.setUsername(user.getUsername());
        }
        if (user.getEmail() != null) {
            userDetails.setEmail(user.getEmail());
        }
        // The realm is converted to its proto form by AccessBaseMapper.realmMap.
        if (user.getRealm() != null) {
            userDetails.setRealm(accessBaseMapper.realmMap(user.getRealm()));
        }
        if (user.getStatus() != null) {
            userDetails.setStatus(mapStatus(user.getStatus()));
        }
        userDetails.setCreated(user.getCreated());
        userDetails.setModified(user.getModified());
        userDetails.setLastLoginTime(user.getLastLoginTime());
        userDetails.setPasswordLastModified(user.getPasswordLastModified());
        userDetails.setTransientUser(user.isTransientUser());
        userDetails.setBlockedUiAccess(user.isBlockedUiAccess());
        // emailVerified is set only when present, leaving the proto default otherwise.
        if (user.getEmailVerified() != null) {
            userDetails.setEmailVerified(user.getEmailVerified());
        }
        // MFA status is sent as the enum constant's name.
        userDetails.setMfaStatus(user.getMfaStatus().name());

        // Called by hand to do what the interface's @AfterMapping step does, appending group
        // details last.
        setGroupDetails(userDetails, user);

        return userDetails.build();
    }

    @Override
    public ServiceDetails toServiceDetails(LoginServicePrincipal service) {
        if (service == null) {
            return null;
        }

        ServiceDetails.Builder serviceDetails = ServiceDetails.newBuilder();

        if (service.getAuthorities() != null) {
            for (GrantedAuthority authority : service.getAuthorities()) {
                // Service authorities are sent as plain scope strings rather than Authority
                // messages.
                serviceDetails.addScope(mapStringAuthority(authority));
            }
        }
        if (service.getServiceId() != null) {
            // Service id conversion is delegated to AccessBaseMapper.serviceIdMap.
            serviceDetails.setServiceId(accessBaseMapper.serviceIdMap(service.getServiceId()));
        }

        return serviceDetails.build();
    }
}
