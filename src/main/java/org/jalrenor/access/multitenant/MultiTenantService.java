package org.jalrenor.access.multitenant;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;

/**
 * Knows whether the server serves several tenants and which tenant the current thread works for.
 * With multi-tenancy off (the default, setting "access.multitenancy.enabled") every thread works
 * for the single default tenant.
 */
@Slf4j
public class MultiTenantService {
    public static final String DEFAULT_TENANT_ID = "default";

    private final boolean enabled;
    private final ThreadLocal<String> currentTenant = new ThreadLocal<>();
    private final List<Consumer<String>> tenantRemovedListeners = new CopyOnWriteArrayList<>();

    public MultiTenantService(@Value("${access.multitenancy.enabled:false}") boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * The tenant loaded on this thread, or the default tenant when none is loaded or multi-tenancy
     * is off.
     */
    public String getTenantId() {
        String tenantId = enabled ? currentTenant.get() : null;
        return tenantId == null ? DEFAULT_TENANT_ID : tenantId;
    }

    public void loadTenantContext(String tenantId) {
        currentTenant.set(tenantId);
    }

    public void clearTenantContext() {
        currentTenant.remove();
    }

    /**
     * The listener gets the id of each tenant removed from the server; the name only labels it in
     * the log.
     */
    public void listenToTenantRemoved(String name, Consumer<String> listener) {
        log.debug("Registering tenant removal listener {}", name);
        tenantRemovedListeners.add(listener);
    }
}
