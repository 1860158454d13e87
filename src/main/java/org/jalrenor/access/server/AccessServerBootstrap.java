/*
 * Builds the Spring context from layered settings, then serves. On the first start it writes a
 * service-admin access token to the home's admin token file, starts the gRPC server, schedules a
 * heartbeat event at a fixed rate and only then marks itself ready. start() calls serve() after
 * refresh(), since it takes this bean and the GrpcServer from the context. stop() runs at context
 * shutdown; it clears the ready flag and stops the heartbeat thread.
 */
package org.jalrenor.access.server;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.common.SubjectFQN;
import org.jalrenor.access.server.home.AccessHome;
import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.rpc.grpc.GrpcServer;
import org.jalrenor.access.server.service.auth.model.AccessPrincipal;
import org.jalrenor.access.server.service.communication.sync.HeartbeatEvent;
import org.jalrenor.access.server.service.token.TokenService;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.ResourcePropertySource;
import org.springframework.stereotype.Component;

/**
 * Starts the server and tells whether it is ready to serve.
 */
@Slf4j
@Component
public class AccessServerBootstrap {

    /**
     * The admin token's subject uses this type, with the server's own formatted id as name, e.g.
     * access@01h2x3/services/access@01h2x3.
     */
    public static final String SERVICES_SUBJECT_TYPE = "services";

    private final AccessHome accessHome;
    private final AccessNodeIdProvider nodeIdProvider;
    private final TokenService tokenService;
    private final ApplicationEventPublisher eventPublisher;
    private final long heartbeatIntervalSeconds;
    /**
     * A single daemon thread, so heartbeats alone do not keep the JVM running; main does that by
     * joining itself.
     */
    private final ScheduledExecutorService heartbeat = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "access-heartbeat");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * volatile so isReady() on other threads sees the value set by serve() and stop().
     */
    private volatile boolean ready;

    public AccessServerBootstrap(AccessHome accessHome, AccessNodeIdProvider nodeIdProvider,
                                 TokenService tokenService, ApplicationEventPublisher eventPublisher,
                                 @Value("${access.heartbeat-interval-seconds:30}") long heartbeatIntervalSeconds) {
        this.accessHome = accessHome;
        this.nodeIdProvider = nodeIdProvider;
        this.tokenService = tokenService;
        this.eventPublisher = eventPublisher;
        this.heartbeatIntervalSeconds = heartbeatIntervalSeconds;
    }

    public static void main(String[] args) throws InterruptedException {
        start(Map.of());
        // A thread joining itself never returns, so main blocks until the JVM exits; the context's
        // shutdown hook then stops the server.
        Thread.currentThread().join();
    }

    /**
     * Builds the program's Spring context and starts the server. The given settings win over system
     * properties, the environment, the home's settings file and the defaults, in that order.
     */
    public static AnnotationConfigApplicationContext start(Map<String, Object> settings) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        ConfigurableEnvironment environment = context.getEnvironment();
        // Set before refresh, so beans tied to the "grpc" profile are created.
        environment.setActiveProfiles("grpc");
        // addFirst puts the given map ahead of the system properties and environment already
        // present; the two sources appended below rank after them, the settings file before the
        // classpath defaults.
        environment.getPropertySources().addFirst(new MapPropertySource("given", settings));
        // The file is located through the environment, so the given settings can move it; a
        // missing file is skipped, not an error.
        File settingsFile = AccessHome.getSettingsFile(environment);
        if (settingsFile.isFile()) {
            environment.getPropertySources().addLast(propertySource(new FileSystemResource(settingsFile)));
        }
        environment.getPropertySources().addLast(propertySource(new ClassPathResource("access-default.properties")));
        // Reaches only this package and below; beans from other packages come in through
        // CommonBeansConfiguration.
        context.scan(AccessServerBootstrap.class.getPackageName());
        context.refresh();
        // Closes the context on JVM exit, which runs the @PreDestroy stop().
        context.registerShutdownHook();
        context.getBean(AccessServerBootstrap.class).serve(context.getBean(GrpcServer.class));
        return context;
    }

    private static ResourcePropertySource propertySource(Resource resource) {
        try {
            // A settings source that cannot be read fails start() at once, unchecked.
            return new ResourcePropertySource(resource);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read the settings in " + resource, e);
        }
    }

    void serve(GrpcServer grpcServer) {
        // Written before the gRPC server starts, so the token exists before any call is accepted.
        writeAdminTokenOnFirstStart();
        grpcServer.initGrpcServer();
        // First event after one interval, then every interval; with the default 30 they come at 30
        // s, 60 s and so on. A zero or negative interval makes scheduleAtFixedRate throw
        // IllegalArgumentException.
        heartbeat.scheduleAtFixedRate(() -> eventPublisher.publishEvent(new HeartbeatEvent(System.currentTimeMillis())),
                heartbeatIntervalSeconds, heartbeatIntervalSeconds, TimeUnit.SECONDS);
        // Set last, so isReady() turns true only once the token, server and heartbeat are in
        // place.
        ready = true;
        log.info("Access server ready on port {}", grpcServer.getActualPort());
    }

    /**
     * The first caller's credential: a service-admin access token of this server's own service id.
     */
    private void writeAdminTokenOnFirstStart() {
        File tokenFile = accessHome.getAdminTokenFile();
        // An existing file is left as it is and no new token is issued.
        if (tokenFile.exists()) {
            return;
        }
        ServiceId serverId = nodeIdProvider.getAccessServerId();
        String token = tokenService.issueAccessToken(
                new SubjectFQN(serverId, SERVICES_SUBJECT_TYPE, serverId.getFormattedName()),
                AccessPrincipal.ADMIN_SCOPE, "*", null);
        try {
            // Creates missing parent directories; writeString then creates or overwrites the file
            // in UTF-8.
            Files.createDirectories(tokenFile.toPath().getParent());
            Files.writeString(tokenFile.toPath(), token, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write " + tokenFile, e);
        }
        log.info("Wrote the service-admin access token to {}", tokenFile);
    }

    public boolean isReady() {
        return ready;
    }

    @PreDestroy
    public void stop() {
        // Cleared before the heartbeat stops; shutdownNow interrupts a running heartbeat and drops
        // pending ones.
        ready = false;
        heartbeat.shutdownNow();
    }
}
