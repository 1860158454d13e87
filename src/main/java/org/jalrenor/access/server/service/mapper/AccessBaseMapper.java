package org.jalrenor.access.server.service.mapper;

import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.server.model.User;
import org.springframework.stereotype.Component;

/**
 * Conversions the proto mappers share: service ids to and from their formatted names, realms to
 * their names.
 */
@Component
public class AccessBaseMapper {

    public String serviceIdMap(ServiceId serviceId) {
        return serviceId == null ? null : serviceId.getFormattedName();
    }

    public ServiceId serviceIdMap(String formattedName) {
        return formattedName == null || formattedName.isEmpty() ? null : ServiceId.fromFormattedName(formattedName);
    }

    public String realmMap(User.Realm realm) {
        return realm == null ? null : realm.getName();
    }
}
