/*
 * Answers licence checks as if an OSS licence with no subscription were installed: a required
 * licence passes only when it does not rank above OSS in enum order, a required subscription only
 * when it is NONE, and a null requirement always passes. Failures are logged at debug level and
 * thrown as ForbiddenException.
 */
package org.jalrenor.access.server.service.license;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.exception.ForbiddenException;
import org.jalrenor.common.platform.subscription.SubscriptionType;
import org.springframework.stereotype.Service;

/**
 * No licence is ever installed here, so the program is OSS with no subscription.
 */
@Slf4j
@Service
public class LegacyLicenseServiceImpl implements LegacyLicenseService {

    private static final Product.Type INSTALLED_TYPE = Product.Type.OSS;
    private static final SubscriptionType INSTALLED_SUBSCRIPTION = SubscriptionType.NONE;

    @Override
    public boolean isEdge() {
        return false;
    }

    /**
     * Projects come with the enterprise licences; OSS allows none.
     */
    @Override
    public int getProjectsLimit() {
        return 0;
    }

    @Override
    public void assertSufficientLicense(Product.Type required) {
        // compareTo follows declaration order OSS, ENTERPRISE, ENTERPRISE_PLUS, so requiring OSS
        // passes and requiring ENTERPRISE throws.
        if (required != null && required.compareTo(INSTALLED_TYPE) > 0) {
            log.debug("Licence {} required, {} installed", required, INSTALLED_TYPE);
            throw new ForbiddenException("Insufficient license: " + required + " is required");
        }
    }

    @Override
    public void assertSufficientSubscription(SubscriptionType required) {
        if (required != null && required != INSTALLED_SUBSCRIPTION) {
            log.debug("Subscription {} required, {} installed", required, INSTALLED_SUBSCRIPTION);
            throw new ForbiddenException("Insufficient subscription: " + required + " is required");
        }
    }
}
