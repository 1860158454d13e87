package org.jalrenor.access.server.service.license;

import org.jalrenor.common.platform.subscription.SubscriptionType;

/**
 * Answers from the installed licence.
 */
public interface LegacyLicenseService {

    boolean isEdge();

    /**
     * How many projects the installed licence allows.
     */
    int getProjectsLimit();

    void assertSufficientLicense(Product.Type required);

    void assertSufficientSubscription(SubscriptionType required);
}
