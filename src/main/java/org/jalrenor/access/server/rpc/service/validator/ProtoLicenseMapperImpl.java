/*
 * Converts the protobuf License and Subscription enums into the server's Product.Type and
 * SubscriptionType as a Spring component. Each protobuf constant goes to the server constant of
 * the same name, and UNRECOGNIZED falls back to OSS or NONE. This matches the ValueMapping
 * annotations declared on ProtoLicenseMapper.
 */
package org.jalrenor.access.server.rpc.service.validator;

import org.jalrenor.access.proto.generated.License;
import org.jalrenor.access.proto.generated.Subscription;
import org.jalrenor.access.server.service.license.Product;
import org.jalrenor.common.platform.subscription.SubscriptionType;
import org.springframework.stereotype.Component;

@Component
public class ProtoLicenseMapperImpl implements ProtoLicenseMapper {

    @Override
    public Product.Type fromGrpcType(License license) {
        // A null license maps to null rather than throwing.
        if (license == null) {
            return null;
        }

        Product.Type type;
        switch (license) {
            // Protobuf reports wire numbers missing from this build's enum as UNRECOGNIZED, so a
            // license added by a newer client is treated as OSS here.
            case UNRECOGNIZED:
                type = Product.Type.OSS;
                break;
            case OSS:
                type = Product.Type.OSS;
                break;
            case ENTERPRISE:
                type = Product.Type.ENTERPRISE;
                break;
            case ENTERPRISE_PLUS:
                type = Product.Type.ENTERPRISE_PLUS;
                break;
            // Reached only for a License constant without a case above; the exception message
            // names that constant.
            default:
                throw new IllegalArgumentException("Unexpected enum constant: " + license);
        }

        return type;
    }

    @Override
    public SubscriptionType fromGrpcSubscription(Subscription subscription) {
        // As with licenses, null in gives null out.
        if (subscription == null) {
            return null;
        }

        SubscriptionType subscriptionType;
        switch (subscription) {
            // An unknown subscription number collapses to NONE, the same result as an explicit
            // NONE.
            case UNRECOGNIZED:
                subscriptionType = SubscriptionType.NONE;
                break;
            case NONE:
                subscriptionType = SubscriptionType.NONE;
                break;
            case FREE:
                subscriptionType = SubscriptionType.FREE;
                break;
            case FREE_XRAY:
                subscriptionType = SubscriptionType.FREE_XRAY;
                break;
            case PRO:
                subscriptionType = SubscriptionType.PRO;
                break;
            case PRO_TEAM:
                subscriptionType = SubscriptionType.PRO_TEAM;
                break;
            case PRO_XRAY:
                subscriptionType = SubscriptionType.PRO_XRAY;
                break;
            case PRO_TEAM_WITH_AUTH:
                subscriptionType = SubscriptionType.PRO_TEAM_WITH_AUTH;
                break;
            case ENTERPRISE_TEAM:
                subscriptionType = SubscriptionType.ENTERPRISE_TEAM;
                break;
            case ENTERPRISE_XRAY_TEAM:
                subscriptionType = SubscriptionType.ENTERPRISE_XRAY_TEAM;
                break;
            // Reached only if Subscription has a constant not listed here, which fails the
            // conversion with IllegalArgumentException.
            default:
                throw new IllegalArgumentException("Unexpected enum constant: " + subscription);
        }

        return subscriptionType;
    }
}
