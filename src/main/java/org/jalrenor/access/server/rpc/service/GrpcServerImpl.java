/*
 * Builds and runs a Netty-backed gRPC server. start() registers grpcService behind
 * JustSimpleTokenServerInterceptor, adds GrpcStreamService, and wraps each other injected
 * BindableService in the chain from interceptors(). Calls run on a fixed-size pool passed through
 * GrpcExecutorSupplier with the tenant limit handler, and mutual TLS is applied when trust is on
 * and a key provider is present. initGrpcServer() takes the port from configuration and starts
 * only when gRPC is enabled there. stop() runs from @PreDestroy and from the JVM shutdown hook
 * that start() registers.
 */
package org.jalrenor.access.server.rpc.service;

import io.grpc.BindableService;
import io.grpc.Metadata;
import io.grpc.Server;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.ServerServiceDefinition;
import io.grpc.StatusRuntimeException;
import io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.NettyServerBuilder;
import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.SslContext;
import io.opentracing.Tracer;

import java.io.File;
import java.io.IOException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jalrenor.access.common.AccessClientVersionProvider;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.multitenant.TenantAwareLimitHandler;
import org.jalrenor.access.server.rpc.common.KeyPairProvider;
import org.jalrenor.access.server.rpc.grpc.GrpcServer;
import org.jalrenor.access.server.rpc.service.exception.mapper.GrpcExceptionMapperResolver;
import org.jalrenor.access.server.rpc.service.interceptor.GrpcMessageValidatorResolver;
import org.jalrenor.access.server.rpc.service.interceptor.GrpcMethodValidatorResolver;
import org.jalrenor.access.server.rpc.service.interceptor.LoggerInterceptor;
import org.jalrenor.access.server.rpc.service.interceptor.MetricsServerInterceptor;
import org.jalrenor.access.server.rpc.service.interceptor.TenantInterceptor;
import org.jalrenor.access.server.rpc.service.interceptor.TokenServerInterceptor;
import org.jalrenor.access.server.rpc.service.interceptor.TracerServerInterceptor;
import org.jalrenor.access.server.rpc.service.interceptor.ValidationInterceptor;
import org.jalrenor.access.server.service.RpcService;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.utils.TraceIdPropagator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * GRPC Server.
 */
@Component
@Profile("grpc")
public class GrpcServerImpl implements GrpcServer {
    private static final Logger log = LoggerFactory.getLogger(GrpcServerImpl.class);

    private final GrpcService grpcService;
    /**
     * Not final because setKeyPairProvider can replace it; it is only read in start(), so a
     * replacement changes TLS only if made before start.
     */
    private KeyPairProvider keyPairProvider;
    private final AccessInternalConfigurationService configurationService;
    /**
     * When true and a key provider is set, start() demands client certificates; otherwise the
     * server listens without TLS.
     */
    private final boolean serverTrust;

    /**
     * port is the requested port, while actualPort is the one the server reports after start,
     * which differs when port is 0 and a free port is chosen.
     */
    private int port;
    private Server server;
    private int actualPort;

    @Autowired
    private List<BindableService> bindableServices;
    @Autowired
    private AuthenticationService authenticationService;
    @Autowired
    private GrpcMethodValidatorResolver methodValidatorResolver;
    @Autowired
    private GrpcMessageValidatorResolver messageValidatorResolver;
    @Autowired
    private GrpcExceptionMapperResolver exceptionMapperResolver;
    @Autowired
    private AccessClientVersionProvider clientVersionProvider;
    @Autowired
    private MultiTenantService multiTenantService;
    @Autowired
    private TenantAwareLimitHandler limitHandler;
    @Autowired
    private Tracer tracer;
    @Autowired
    private TraceIdPropagator traceIdPropagator;

    @Autowired
    public GrpcServerImpl(GrpcService grpcService, KeyPairProvider keyPairProvider,
                          @Value("${grpc.server.trust}") Boolean serverTrust, AccessInternalConfigurationService configurationService) {
        this.grpcService = grpcService;
        this.keyPairProvider = keyPairProvider;
        // A missing (null) property value is treated as false, which keeps TLS off.
        this.serverTrust = Optional.ofNullable(serverTrust).orElse(false);
        this.configurationService = configurationService;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public int getActualPort() {
        return actualPort;
    }

    @Override
    public void setPort(int grpcPort) {
        port = grpcPort;
    }

    @Override
    public int start() {
        log.info("Going to start GRPC Server on port " + port);
        // grpcService gets only this token interceptor and not the chain from interceptors(); the
        // loop below skips it so it keeps this single wrapping.
        ServerServiceDefinition service = ServerInterceptors.intercept(grpcService,
                new JustSimpleTokenServerInterceptor());
        NettyServerBuilder serverBuilder;

        // The context class loader is switched to this module's loader while the builder and SSL
        // context are created, and the finally block puts the caller's loader back even when start
        // fails.
        ClassLoader current = Thread.currentThread().getContextClassLoader();
        try {
            // load from this module
            Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
            serverBuilder = NettyServerBuilder.forPort(port).addService(service).addService(new GrpcStreamService());
            // The list is built once and the same interceptor instances are shared by every
            // wrapped service.
            List<ServerInterceptor> interceptors = interceptors();
            for (BindableService bindableService : bindableServices) {
                if (bindableService != grpcService) {
                    serverBuilder.addService(ServerInterceptors.intercept(bindableService, interceptors));
                }
            }
            // With 4 processors this gives 32 threads; core and maximum sizes are equal and the
            // queue is unbounded, so the pool stays at 32 and extra calls wait in the queue
            // instead of being rejected.
            int threads = Runtime.getRuntime().availableProcessors() * 8;
            serverBuilder.callExecutor(new GrpcExecutorSupplier(new ThreadPoolExecutor(threads, threads, 60, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>()), limitHandler, multiTenantService));
            // Security.addProvider does nothing when a provider of that name is already installed,
            // so repeated starts do not stack copies.
            Security.addProvider(new BouncyCastleProvider());

            if (serverTrust && keyPairProvider != null) {
                File serverCert = keyPairProvider.getServerCert();
                File serverPrivateKey = keyPairProvider.getServerKey();
                X509Certificate[] serverTrustedCaCerts = keyPairProvider.getServerTrustedCert();

                // ClientAuth.REQUIRE makes the handshake fail for a client that presents no
                // certificate signed by one of serverTrustedCaCerts.
                SslContext sslContext = GrpcSslContexts.forServer(serverCert, serverPrivateKey)
                        .clientAuth(ClientAuth.REQUIRE)
                        .trustManager(serverTrustedCaCerts)
                        .build();
                serverBuilder.sslContext(sslContext);
            }

            server = serverBuilder.build();
            server.start();
        } catch (IOException | CertificateException e) {
            throw new IllegalStateException(e);
        } finally {
            Thread.currentThread().setContextClassLoader(current);
        }
        // Read only after server.start(), because before binding the server has no real port to
        // report.
        actualPort = server.getPort();

        log.info("GRPC Server started, listening on " + actualPort);
        // Each call to start() adds another hook, and each hook calls stop() on whatever server
        // field is current at JVM exit.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                System.err.println("*** shutting down gRPC server since JVM is shutting down");
                GrpcServerImpl.this.stop();
                System.err.println("*** server shut down");
            }
        });
        return actualPort;
    }

    /**
     * The interceptors of the services, innermost first: the last one sees the call first.
     */
    private List<ServerInterceptor> interceptors() {
        // ServerInterceptors.intercept makes the last list entry outermost, so with tenancy on a
        // call passes Logger, Metrics, Tracer, Tenant, Token, client version, FailedCall and
        // finally Validation before reaching the handler.
        List<ServerInterceptor> interceptors = new ArrayList<>(List.of(
                new ValidationInterceptor(methodValidatorResolver, messageValidatorResolver),
                new FailedCallInterceptor(),
                clientVersionProvider,
                new TokenServerInterceptor(authenticationService)));
        // Added after the token interceptor in the list, so the tenant check runs before
        // authentication and after tracing.
        if (multiTenantService.isEnabled()) {
            interceptors.add(new TenantInterceptor(multiTenantService));
        }
        interceptors.addAll(List.of(new TracerServerInterceptor(tracer, traceIdPropagator),
                new MetricsServerInterceptor(), new LoggerInterceptor()));
        return interceptors;
    }

    /**
     * Closes a call whose handler threw with the status the exception maps to.
     */
    private class FailedCallInterceptor implements ServerInterceptor {
        @Override
        public <Q, S> ServerCall.Listener<Q> interceptCall(ServerCall<Q, S> call, Metadata headers,
                                                           ServerCallHandler<Q, S> next) {
            ServerCall.Listener<Q> listener;
            try {
                // If the handler throws while starting the call, the call is closed with the
                // mapped status and an empty listener is returned, so any later messages for it
                // are dropped.
                listener = next.startCall(call, headers);
            } catch (RuntimeException e) {
                closeWithMappedStatus(call, e);
                return new ServerCall.Listener<>() {
                };
            }
            return new WrappingSimpleForwardingCallListener<>(listener) {
                // Set on the first failure; every later callback is then skipped, so the call is
                // never closed twice or handed more messages after closing.
                private boolean closed;

                @Override
                protected void wrap(Runnable operation) {
                    if (closed) {
                        return;
                    }
                    try {
                        operation.run();
                    } catch (RuntimeException e) {
                        closed = true;
                        closeWithMappedStatus(call, e);
                    }
                }
            };
        }

        private void closeWithMappedStatus(ServerCall<?, ?> call, RuntimeException e) {
            StatusRuntimeException status = exceptionMapperResolver.mapException(e);
            // When the mapped exception has no trailers, empty Metadata is sent, because close
            // needs a non-null trailers object.
            call.close(status.getStatus(), Optional.ofNullable(status.getTrailers()).orElseGet(Metadata::new));
        }
    }

    @Override
    public void initGrpcServer() {
        // The configured port overwrites any value given to setPort, and nothing starts when gRPC
        // is disabled, leaving server null.
        if (configurationService.getConfiguration().getGrpc().isGrpcEnabled()) {
            port = configurationService.getConfiguration().getGrpc().getPort();
            this.start();
        }
    }

    @PreDestroy
    @Override
    public void stop() {
        // server stays null until start() succeeds, so stop() before that, or after a failed
        // start, does nothing; shutdown() starts an orderly shutdown and returns without waiting
        // for calls in flight.
        if (this.server != null) {
            this.server.shutdown();
        }
    }

    @Override
    public void addService(RpcService service) {
        grpcService.addService(service);
    }

    @Override
    public void setKeyPairProvider(KeyPairProvider keyPairProvider) {
        // Takes effect only for a later start(), because the SSL context is built once inside
        // start().
        this.keyPairProvider = keyPairProvider;
    }
}
