package org.jalrenor.access.server.service.license;

import org.jalrenor.common.platform.subscription.SubscriptionType;

/**
 * Answers from the installed licence.
 */
public interface LegacyLicenseService {

    boolean isEdge();

    void assertSufficientLicense(Product.Type required);

    void assertSufficientSubscription(SubscriptionType required);
}
