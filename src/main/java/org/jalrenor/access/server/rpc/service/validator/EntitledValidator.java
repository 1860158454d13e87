/*
 * Checks the Entitled condition attached to a gRPC message and throws when the caller lacks the
 * required entitlement, license or subscription. validate first builds a Requirement for the new
 * entitlement flow, and when that flow is on, its result alone decides. Otherwise it falls back to
 * legacy checks: the SaaS path checks the license and then the subscription, and the self-hosted
 * path checks the license only. The isSaas flag, fixed at construction, chooses between them. The
 * two-argument validate ignores the Mtls message and applies the same check.
 */
package org.jalrenor.access.server.rpc.service.validator;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.proto.generated.Entitled;
import org.jalrenor.access.proto.generated.License;
import org.jalrenor.access.proto.generated.Mtls;
import org.jalrenor.access.proto.generated.Subscription;
import org.jalrenor.access.server.exception.ForbiddenException;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.entitlements.EntitlementService;
import org.jalrenor.access.server.service.entitlements.Requirement;
import org.jalrenor.access.server.service.entitlements.Result;
import org.jalrenor.access.server.service.license.LegacyLicenseService;
import org.springframework.stereotype.Component;

/**
 * Validate gRPC 'Entitled' message.
 */
@Slf4j
@Component
public class EntitledValidator implements GrpcMessageValidator<Entitled, Mtls>, GrpcMethodValidator<Entitled> {
    private final EntitlementService entitlementService;
    private final LegacyLicenseService legacyLicenseService;
    private final ProtoLicenseMapper licenseMapper;
    /**
     * Set once in the constructor, so later changes to multi-tenancy or the SaaS system setting do
     * not reach this bean.
     */
    private final boolean isSaas;
    private final InternalConfigurationServicePool configurationService;


    public EntitledValidator(EntitlementService entitlementService,
                             LegacyLicenseService legacyLicenseService,
                             ProtoLicenseMapper licenseMapper,
                             MultiTenantService multiTenantService,
                             InternalConfigurationServicePool configurationService) {
        this.entitlementService = entitlementService;
        this.legacyLicenseService = legacyLicenseService;
        this.licenseMapper = licenseMapper;
        this.configurationService = configurationService;
        // Either condition is enough: multi-tenancy enabled, or the system configuration marking
        // the install as SaaS.
        this.isSaas = multiTenantService.isEnabled() || configurationService.getSystemConfiguration().getIsSaas();

    }

    @Override
    public void validate(Entitled entitledCondition) {
        // When the new flow is on, assertEntitled either returns true or throws, so the legacy
        // checks below run only when that flow is off.
        if (assertEntitled(entitledCondition.getShLicense(), entitledCondition.getSaasSubscription(), entitledCondition.getEntitlement())) {
            log.debug("{} entitled!", entitledCondition.getEntitlement());
            return;
        }
        if (isSaas) {
            assertSaasLicense(entitledCondition.getSaasLicense(), entitledCondition.getSaasSubscription());
        } else {
            assertLicense(entitledCondition.getShLicense());
        }
    }

    /**
     * The Requirement takes its minimum license type from the self-hosted license and its minimum
     * subscription type from the SaaS subscription, whatever isSaas says.
     */
    private boolean assertEntitled(License license, Subscription subscription, String entitlementName) {
        Requirement requirement = Requirement.builder()
                .entitlementName(entitlementName)
                .minSubscriptionType(licenseMapper.fromGrpcSubscription(subscription))
                .minLicenseType(licenseMapper.fromGrpcType(license))
                .build();
        // This flag is read on every call, unlike isSaas, so a change to it applies to the next
        // validation.
        if (configurationService.getSystemConfiguration().useNewEntitlementFlow()) {
            Result result = entitlementService.isEntitled(requirement);
            // A null result counts as not entitled and also ends in ForbiddenException.
            if (result != null && result.isEntitled()) {
                return true;
            } else {
                log.debug("insufficient entitlement missing {}", requirement);
                throw new ForbiddenException("insufficient entitlement ");
            }
        }

        // Returning false means the new flow is disabled, not that the caller is unentitled.
        return false;
    }


    @Override
    public void validate(Entitled object, Mtls message) {
        validate(object);
    }

    private void assertSaasLicense(License license, Subscription subscription) {
        // A null license skips both checks, so the subscription is verified only when a license is
        // present.
        if (license == null) {
            return;
        }
        assertLicense(license);
        if (subscription == null) {
            return;
        }
        log.debug("Verifying subscription `{}`", subscription);
        legacyLicenseService.assertSufficientSubscription(licenseMapper.fromGrpcSubscription(subscription));
    }

    private void assertLicense(License license) {
        if (license == null) {
            return;
        }
        log.debug("Verifying license `{}`", license);
        legacyLicenseService.assertSufficientLicense(licenseMapper.fromGrpcType(license));
    }
}
