/*
 * Validates, formats and parses service ids of the form type@instance. The constructor rejects any
 * part that is null, empty or outside PART. fromFormattedName splits at the first '@', so a name
 * with a second '@' leaves an '@' in the instance part and fails that check.
 */
package org.jalrenor.access.common;

import java.util.regex.Pattern;

import lombok.Value;

/**
 * Identifies a service instance; its formatted name is "&lt;service type&gt;@&lt;instance id&gt;", for
 * example "access@01h2x3".
 */
@Value
public class ServiceId {
    /**
     * Letters, digits, '.', '_', '*' and '-', at least one; '@' is excluded, so a formatted name
     * splits back at its single '@'.
     */
    private static final Pattern PART = Pattern.compile("[A-Za-z0-9._*-]+");

    String serviceType;
    String instanceId;

    public ServiceId(String serviceType, String instanceId) {
        if (serviceType == null || !PART.matcher(serviceType).matches()
                || instanceId == null || !PART.matcher(instanceId).matches()) {
            throw new IllegalArgumentException("Invalid service id: " + serviceType + "@" + instanceId);
        }
        this.serviceType = serviceType;
        this.instanceId = instanceId;
    }

    public static ServiceId fromFormattedName(String formattedName) {
        if (formattedName == null) {
            throw new IllegalArgumentException("Service id is required");
        }
        // "access@01h2x3" gives at = 6, type "access" and instance "01h2x3"; "@x" gives an empty
        // type, which the constructor rejects.
        int at = formattedName.indexOf('@');
        if (at < 0) {
            throw new IllegalArgumentException("Invalid service id: " + formattedName);
        }
        return new ServiceId(formattedName.substring(0, at), formattedName.substring(at + 1));
    }

    public String getFormattedName() {
        return serviceType + "@" + instanceId;
    }

    @Override
    public String toString() {
        return getFormattedName();
    }
}
