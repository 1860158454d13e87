package org.jalrenor.access.server.service.entitlements;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.server.service.license.Product;
import org.jalrenor.common.platform.subscription.SubscriptionType;

/**
 * What a call needs: a named entitlement and the lowest licence and subscription that grant it.
 */
@Value
@Builder
public class Requirement {
    String entitlementName;
    SubscriptionType minSubscriptionType;
    Product.Type minLicenseType;
}
