package org.jalrenor.access.server;

import static org.junit.jupiter.api.Assertions.assertThrows;

import io.grpc.Channel;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Metadata;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.AbstractStub;
import io.grpc.stub.MetadataUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.jalrenor.access.server.rpc.common.Configuration;
import org.jalrenor.access.server.rpc.grpc.GrpcServer;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The program started as main starts it, on a free port with a temporary home, for the tests.
 */
public final class RunningServer implements AutoCloseable {

    private final Path home;
    private final Map<String, Object> settings;
    private final AnnotationConfigApplicationContext context;
    private final ManagedChannel channel;

    private RunningServer(Map<String, Object> settings) {
        home = settings.containsKey("access.home") ? Path.of(settings.get("access.home").toString()) : newHome();
        this.settings = new HashMap<>(Map.of("access.home", home.toString(), "access.grpc.port", 0));
        this.settings.putAll(settings);
        context = AccessServerBootstrap.start(this.settings);
        channel = ManagedChannelBuilder.forAddress("localhost", port()).usePlaintext().build();
    }

    /**
     * A new temporary folder for an access home.
     */
    public static Path newHome() {
        try {
            return Files.createTempDirectory("access-home");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Starts the server; a given access.home is used as it is, else the home is a new temporary folder.
     */
    public static RunningServer start(Map<String, Object> settings) {
        return new RunningServer(settings);
    }

    public static RunningServer start() {
        return start(Map.of());
    }

    public int port() {
        return context.getBean(GrpcServer.class).getActualPort();
    }

    public Path home() {
        return home;
    }

    /**
     * Changes a setting of the running server; only settings read on each use see it.
     */
    public void set(String key, Object value) {
        settings.put(key, value);
    }

    public <T> T bean(Class<T> type) {
        return context.getBean(type);
    }

    public String adminToken() {
        try {
            return Files.readString(home.resolve("etc/keys/admin.token"), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * A stub of the given kind on this server, calling with the given access token (none when null).
     */
    public <S extends AbstractStub<S>> S stub(Function<Channel, S> newStub, String token) {
        return token == null ? newStub.apply(channel) : withToken(newStub.apply(channel), token);
    }

    /**
     * The stub, calling with the given access token.
     */
    public static <S extends AbstractStub<S>> S withToken(S stub, String token) {
        Metadata headers = new Metadata();
        headers.put(Configuration.JF_TOKEN_AUTHORIZATION_KEY, "Bearer " + token);
        return stub.withInterceptors(MetadataUtils.newAttachHeadersInterceptor(headers));
    }

    /**
     * A stub calling with the bootstrap service-admin token.
     */
    public <S extends AbstractStub<S>> S adminStub(Function<Channel, S> newStub) {
        return stub(newStub, adminToken());
    }

    /**
     * The status code of the call's failure; fails when the call succeeds.
     */
    public static Status.Code codeOf(Runnable call) {
        return assertThrows(StatusRuntimeException.class, call::run).getStatus().getCode();
    }

    @Override
    public void close() throws InterruptedException {
        channel.shutdownNow().awaitTermination(5, TimeUnit.SECONDS);
        context.close();
    }
}
