package org.jalrenor.access.common;

import lombok.Value;

/**
 * A fully qualified subject: the service that owns it, the kind of subject and its name, formatted
 * as "&lt;service id&gt;/&lt;type&gt;/&lt;name&gt;", for example "access@01h2x3/users/admin".
 */
@Value
public class SubjectFQN {
    public static final String USERS = "users";

    ServiceId serviceId;
    String type;
    String name;

    public SubjectFQN(ServiceId serviceId, String type, String name) {
        if (serviceId == null || type == null || type.isEmpty() || type.contains("/")
                || name == null || name.isEmpty()) {
            throw new IllegalArgumentException("Invalid subject: " + serviceId + "/" + type + "/" + name);
        }
        this.serviceId = serviceId;
        this.type = type;
        this.name = name;
    }

    /**
     * The name is everything after the second slash, so it may hold slashes itself.
     */
    public static SubjectFQN fromFormattedName(String formattedName) {
        String[] parts = formattedName == null ? new String[0] : formattedName.split("/", 3);
        if (parts.length != 3) {
            throw new IllegalArgumentException("Invalid subject: " + formattedName);
        }
        return new SubjectFQN(ServiceId.fromFormattedName(parts[0]), parts[1], parts[2]);
    }

    public String getFormattedName() {
        return serviceId.getFormattedName() + "/" + type + "/" + name;
    }

    @Override
    public String toString() {
        return getFormattedName();
    }
}
