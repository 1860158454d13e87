/*
 * Grants a requirement only when each of its minimums is absent or equals the lowest level, an OSS
 * licence and no subscription; a requirement naming any higher licence or any other subscription
 * type is refused.
 */
package org.jalrenor.access.server.service.entitlements;

import org.jalrenor.access.server.service.license.Product;
import org.jalrenor.common.platform.subscription.SubscriptionType;
import org.springframework.stereotype.Service;

/**
 * No licence is ever installed here: only what OSS with no subscription gives is entitled.
 */
@Service
public class EntitlementServiceImpl implements EntitlementService {

    @Override
    public Result isEntitled(Requirement requirement) {
        // A null minimum counts as met, so a requirement with neither minimum set is entitled.
        boolean licenseMet = requirement.getMinLicenseType() == null
                || requirement.getMinLicenseType() == Product.Type.OSS;
        boolean subscriptionMet = requirement.getMinSubscriptionType() == null
                || requirement.getMinSubscriptionType() == SubscriptionType.NONE;
        return new Result(licenseMet && subscriptionMet);
    }
}
