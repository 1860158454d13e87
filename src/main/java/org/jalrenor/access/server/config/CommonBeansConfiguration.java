/*
 * Registers beans the component scan does not find. @Import adds the client version interceptor,
 * the tenant service and the per-tenant limit handler as beans, and the @Bean methods create the
 * tracer and the mail, vault and sync services. Spring passes AccessHome to the mail and vault
 * servers, which take their directory and file from it.
 */
package org.jalrenor.access.server.config;

import io.opentracing.Tracer;
import io.opentracing.util.GlobalTracer;

import org.jalrenor.access.common.AccessClientVersionProvider;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.multitenant.TenantAwareLimitHandler;
import org.jalrenor.access.server.home.AccessHome;
import org.jalrenor.app.server.service.communication.sync.SyncService;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

import standin.mail.MailServer;
import standin.vault.VaultServer;

/**
 * Beans of classes outside org.jalrenor.access.server, which the component scan does not reach.
 */
@Configuration
@Import({AccessClientVersionProvider.class, MultiTenantService.class, TenantAwareLimitHandler.class})
public class CommonBeansConfiguration {

    @Bean
    public Tracer tracer() {
        // Returns the process-wide GlobalTracer, so spans go to whichever tracer is registered
        // there.
        return GlobalTracer.get();
    }

    @Bean
    public MailServer mailServer(AccessHome accessHome) {
        return new MailServer(accessHome.getMailDir());
    }

    @Bean
    public VaultServer vaultServer(AccessHome accessHome) {
        return new VaultServer(accessHome.getVaultSecretsFile());
    }

    @Bean
    public SyncService syncService() {
        return new SyncService();
    }
}
