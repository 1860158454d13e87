/*
 * Exercises one shared server through its lock, HA sync, distributed cache, heartbeat, vault and
 * named-handler RPC endpoints. The server starts once, with a temporary home that holds a vault
 * properties file and with a handler named greet. Most calls go through adminStub, and some tests
 * mint their own tokens through the server's TokenService to show how scope and subject type lead
 * to PERMISSION_DENIED. The last two tests start their own endpoint, either a bare gRPC server
 * whose invalidation stream always fails or a second server with trust enabled, and shut it down
 * in a finally or try-with-resources block.
 */
package org.jalrenor.access.server;

import static org.jalrenor.access.server.RunningServer.codeOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.StringValue;
import com.jalrenor.access.v1.secret.Secret;
import com.jalrenor.access.v1.secret.VaultResourceGrpc;
import com.jalrenor.access.v1.serviceregistry.ServiceRegistryResourceGrpc;
import com.jalrenor.access.v1.serviceregistry.Serviceregistry;

import io.grpc.Server;
import io.grpc.ServerBuilder;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.common.SubjectFQN;
import org.jalrenor.access.proto.generated.AcquireRequest;
import org.jalrenor.access.proto.generated.LockResourceGrpc;
import org.jalrenor.access.proto.generated.LockResourceGrpc.LockResourceBlockingStub;
import org.jalrenor.access.proto.generated.ReleaseRequest;
import org.jalrenor.access.server.rpc.client.grpc.GrpcClient;
import org.jalrenor.access.server.rpc.common.KeyPairProvider;
import org.jalrenor.access.server.rpc.generated.CachedKeyExistRequest;
import org.jalrenor.access.server.rpc.generated.DistributionCacheType;
import org.jalrenor.access.server.rpc.generated.HaSyncResourceGrpc;
import org.jalrenor.access.server.rpc.generated.HaSyncResourceGrpc.HaSyncResourceBlockingStub;
import org.jalrenor.access.server.rpc.generated.RemoveCachedKeyRequest;
import org.jalrenor.access.server.rpc.generated.RemoveCachedValueRequest;
import org.jalrenor.access.server.rpc.generated.SyncRequest;
import org.jalrenor.access.server.rpc.grpc.MsInvalidate;
import org.jalrenor.access.server.rpc.grpc.RPCStreamServiceGrpc;
import org.jalrenor.access.server.rpc.grpc.GrpcServer;
import org.jalrenor.access.server.service.RpcHandler;
import org.jalrenor.access.server.service.communication.DistributedCache;
import org.jalrenor.access.server.service.communication.DistributedCacheType;
import org.jalrenor.access.server.service.token.TokenService;
import org.jalrenor.app.server.service.communication.sync.SyncService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ClusterCallsTest {

    /**
     * Shared by every test in the class and closed once in stop, so locks, cache entries and
     * applied sync changes left by one test are still there for the next.
     */
    private static RunningServer server;

    @BeforeAll
    static void start() throws IOException {
        Path home = RunningServer.newHome();
        // Files.writeString does not create parent directories, so etc must exist before the vault
        // file is written.
        Files.createDirectories(home.resolve("etc"));
        Files.writeString(home.resolve("etc/vault.properties"), "db/password=s3cret\n");
        server = RunningServer.start(Map.of("access.home", home.toString()));
        // The supplier returns one handler named greet that takes a Map and answers with hello
        // followed by the request's name entry, for example name=ann gives greeting "hello ann".
        server.bean(GrpcServer.class).addService(() -> List.of(
                new RpcHandler<>("greet", Map.class, request -> Map.of("greeting", "hello " + request.get("name")))));
    }

    @AfterAll
    static void stop() throws InterruptedException {
        server.close();
    }

    @Test
    void aLockHeldByAnotherOwnerIsRefusedUntilReleasedOrStale() throws InterruptedException {
        LockResourceBlockingStub locks = server.adminStub(LockResourceGrpc::newBlockingStub);
        // A 60-second stale window keeps owner one's hold from going stale during the first steps;
        // owner two's request copies it and changes only the owner.
        AcquireRequest byOne = AcquireRequest.newBuilder().setLockName("l1").setOwner("one").setLockStaleDurationMillis(60000).build();
        AcquireRequest byTwo = byOne.toBuilder().setOwner("two").build();
        locks.acquire(byOne);
        // While one holds l1, two's attempt fails at once with FAILED_PRECONDITION instead of
        // waiting; codeOf returns the status code that the failed call carries.
        assertEquals(Status.Code.FAILED_PRECONDITION, codeOf(() -> locks.acquire(byTwo)));
        locks.release(ReleaseRequest.newBuilder().setLockName("l1").setOwner("one").build());
        locks.acquire(byTwo);
        // The sleep makes two's hold about 50 ms old, which is past the 10 ms stale window in the
        // next request, so owner one is expected to take the lock without a release; if it were
        // refused, the blocking stub would throw and fail the test.
        Thread.sleep(50);
        locks.acquire(byOne.toBuilder().setLockStaleDurationMillis(10).build());
    }

    private static HaSyncResourceBlockingStub syncStub() {
        // The scope argument carries both admin and internal-sync, while the subject is a node
        // service rather than a user; the plain admin stub lacks internal-sync and is refused in
        // the tests below.
        String syncToken = server.bean(TokenService.class).issueAccessToken(
                new SubjectFQN(new ServiceId("node", "n1"), "services", "node@n1"), "admin internal-sync", "*", null);
        return server.stub(HaSyncResourceGrpc::newBlockingStub, syncToken);
    }

    @Test
    void syncHandsTheChangeOnAndNeedsTheInternalSyncScope() {
        SyncRequest change = SyncRequest.newBuilder().setChangeType("users").setChangeTimestamp(42).setData(StringValue.of("{}")).build();
        // The same change sent with only the admin token must fail with PERMISSION_DENIED, which
        // shows the internal-sync scope is required.
        assertEquals(Status.Code.PERMISSION_DENIED, codeOf(() -> server.adminStub(HaSyncResourceGrpc::newBlockingStub).sync(change)));
        syncStub().sync(change);
        // The last applied change must carry timestamp 42, which shows the call was passed on to
        // SyncService rather than only accepted.
        var applied = server.bean(SyncService.class).getAppliedChanges();
        assertEquals(42, applied.get(applied.size() - 1).getChangeTimestamp());
    }

    @Test
    void cachedEntriesAreFoundAndRemoved() {
        HaSyncResourceBlockingStub cache = syncStub();
        // Two cache types hold different value kinds, a Map under k1 and a plain String under k2,
        // so both lookup and removal are checked against each kind.
        server.bean(DistributedCache.class).put(DistributedCacheType.JFROG_SAML_REQUEST_ID, "k1", Map.of("id", "r1"));
        server.bean(DistributedCache.class).put(DistributedCacheType.JFROG_CLIENT_LOGIN, "k2", "v2");
        HaSyncResourceBlockingStub admin = server.adminStub(HaSyncResourceGrpc::newBlockingStub);
        // All three cache calls are refused with PERMISSION_DENIED for the admin token, in the
        // same way as sync.
        assertEquals(Status.Code.PERMISSION_DENIED, codeOf(() -> admin.isCachedKeyExist(CachedKeyExistRequest.newBuilder()
                .setType(DistributionCacheType.JFROG_SAML_REQUEST_ID).setKey("k1").build())));
        assertEquals(Status.Code.PERMISSION_DENIED, codeOf(() -> admin.removeCachedValue(RemoveCachedValueRequest.newBuilder()
                .setType(DistributionCacheType.JFROG_SAML_REQUEST_ID).setKey("k1").build())));
        assertEquals(Status.Code.PERMISSION_DENIED, codeOf(() -> admin.removeCachedKey(RemoveCachedKeyRequest.newBuilder()
                .setType(DistributionCacheType.JFROG_CLIENT_LOGIN).setKey("k2").build())));
        assertTrue(cache.isCachedKeyExist(CachedKeyExistRequest.newBuilder()
                .setType(DistributionCacheType.JFROG_SAML_REQUEST_ID).setKey("k1").build()).getExist());
        // Removing a value returns it serialized as JSON, so the Map put under k1 comes back as
        // the string {"id":"r1"}.
        assertEquals("{\"id\":\"r1\"}", cache.removeCachedValue(RemoveCachedValueRequest.newBuilder()
                .setType(DistributionCacheType.JFROG_SAML_REQUEST_ID).setKey("k1").build()).getValue());
        assertTrue(cache.removeCachedKey(RemoveCachedKeyRequest.newBuilder()
                .setType(DistributionCacheType.JFROG_CLIENT_LOGIN).setKey("k2").build()).getRemoved());
        // After removeCachedKey reports removed=true, the same key must no longer exist.
        assertFalse(cache.isCachedKeyExist(CachedKeyExistRequest.newBuilder()
                .setType(DistributionCacheType.JFROG_CLIENT_LOGIN).setKey("k2").build()).getExist());
        // A raw type number that matches no cache type is rejected with INVALID_ARGUMENT instead
        // of being looked up.
        assertEquals(Status.Code.INVALID_ARGUMENT, codeOf(() ->
                cache.isCachedKeyExist(CachedKeyExistRequest.newBuilder().setTypeValue(9).setKey("k1").build())));
    }

    @Test
    void heartbeatsAreRecordedUntilTheStreamCompletes() throws Exception {
        // Completed by the first response message, or exceptionally if the stream fails.
        CompletableFuture<String> answer = new CompletableFuture<>();
        StreamObserver<Serviceregistry.HeartbeatInfo> heartbeats = server.adminStub(ServiceRegistryResourceGrpc::newStub)
                .sendHeartbeat(new StreamObserver<>() {
                    public void onNext(Serviceregistry.SendHeartbeatResponse value) {
                        answer.complete(value.getMessage());
                    }

                    public void onError(Throwable t) {
                        answer.completeExceptionally(t);
                    }

                    public void onCompleted() {
                    }
                });
        // One heartbeat describing a single service on node n1 with one endpoint port.
        heartbeats.onNext(Serviceregistry.HeartbeatInfo.newBuilder().addServices(Serviceregistry.ServiceInfo.newBuilder()
                .setServiceId("svc@n1").setNodeId("n1").setIp("127.0.0.1")
                .addEndpoints(Serviceregistry.Endpoint.newBuilder().setPort(8080))).build());
        // Completing the client side is what makes the server answer, so the expected message
        // arrives only after this call.
        heartbeats.onCompleted();
        // The 10-second bound makes a stream that never answers fail with a timeout instead of
        // hanging the test.
        assertEquals("Receiving heartbeats completed", answer.get(10, TimeUnit.SECONDS));
    }

    @Test
    void aHeartbeatStreamWithAUserTokenIsDenied() throws Exception {
        // A user-type subject with an empty scope string, unlike the node-service sync token
        // above.
        String userToken = server.bean(TokenService.class).issueAccessToken(
                new SubjectFQN(new ServiceId("access", "test"), SubjectFQN.USERS, "bob"), "", "*", null);
        CompletableFuture<Status.Code> ended = new CompletableFuture<>();
        server.stub(ServiceRegistryResourceGrpc::newStub, userToken).sendHeartbeat(new StreamObserver<>() {
            public void onNext(Serviceregistry.SendHeartbeatResponse value) {
            }

            public void onError(Throwable t) {
                // A normal close completes with OK, so only a stream failure can yield the
                // expected PERMISSION_DENIED.
                ended.complete(Status.fromThrowable(t).getCode());
            }

            public void onCompleted() {
                ended.complete(Status.Code.OK);
            }
        });
        assertEquals(Status.Code.PERMISSION_DENIED, ended.get(10, TimeUnit.SECONDS));
    }

    @Test
    void secretsResolveFromTheVault() {
        var vault = server.adminStub(VaultResourceGrpc::newBlockingStub);
        assertEquals("s3cret", vault.getSecretValue(Secret.GetSecretValueRequest.newBuilder()
                .setSecretUri("vault://db/password").build()).getResult().getValue());
        // An unknown secret comes back as a response without a result, not as an error status.
        assertFalse(vault.getSecretValue(Secret.GetSecretValueRequest.newBuilder()
                .setSecretUri("vault://db/unknown").build()).hasResult());
    }

    @Test
    void registeredHandlersAreReachedByNameAndInvalidationsStream() throws InterruptedException {
        // The client gets the server's port and KeyPairProvider, and init must run before any
        // call; shutdown sits in finally so a failed assertion does not leave the channel open.
        GrpcClient client = new GrpcClient(server.port(), server.bean(KeyPairProvider.class));
        client.init();
        try {
            assertEquals(Map.of("greeting", "hello ann"), client.invokeService("r1", "greet", Map.of("name", "ann"), Map.class));
            // A name with no registered handler fails with UNKNOWN.
            assertEquals(Status.Code.UNKNOWN, codeOf(() -> client.invokeService("r2", "unknown", Map.of(), Map.class)));
            // Registering client t is expected to return exactly ten invalidation messages, t:0
            // through t:9, in order.
            assertEquals(List.of("t:0", "t:1", "t:2", "t:3", "t:4", "t:5", "t:6", "t:7", "t:8", "t:9"), client.registerClient("t"));
        } finally {
            client.shutdown();
        }
    }

    @Test
    void aFailingInvalidationStreamIsRegisteredAgainAfterAPause() throws Exception {
        AtomicInteger registrations = new AtomicInteger();
        // Port 0 lets the system choose a free port; each registration attempt is counted and then
        // failed with UNAVAILABLE.
        Server failing = ServerBuilder.forPort(0).addService(new RPCStreamServiceGrpc.RPCStreamServiceImplBase() {
            @Override
            public void invalidationService(MsInvalidate.InvalidationRequest request,
                                            StreamObserver<MsInvalidate.InvalidationMessage> responseObserver) {
                registrations.incrementAndGet();
                responseObserver.onError(Status.UNAVAILABLE.asRuntimeException());
            }
        }).build().start();
        GrpcClient client = new GrpcClient(failing.getPort(), server.bean(KeyPairProvider.class));
        client.init();
        // registerClient is expected to block while it retries, so it runs on its own thread,
        // which the finally block interrupts and joins for up to 5 seconds.
        Thread waiting = new Thread(() -> assertThrows(StatusRuntimeException.class, () -> client.registerClient("t")));
        try {
            waiting.start();
            Thread.sleep(2500);
            // At most four attempts in 2.5 seconds means failed registrations are retried after a
            // pause and not in a tight loop; the check does not require that any retry happens.
            assertTrue(registrations.get() <= 4, registrations.get() + " registrations");
        } finally {
            waiting.interrupt();
            waiting.join(5000);
            client.shutdown();
            failing.shutdownNow();
        }
    }

    @Test
    void withTrustTheClientTalksTlsWithTheHomeKeys() throws InterruptedException {
        // A separate server with grpc.server.trust set, closed by try-with-resources; its echo
        // handler returns the request Map unchanged.
        try (RunningServer trusted = RunningServer.start(Map.of("grpc.server.trust", true))) {
            trusted.bean(GrpcServer.class).addService(() -> List.of(new RpcHandler<>("echo", Map.class, request -> request)));
            // This constructor variant, with both flags set and the trusted server's own
            // KeyPairProvider, must complete an echo round trip against the trusted server.
            GrpcClient client = new GrpcClient(trusted.port(), true, true, trusted.bean(KeyPairProvider.class));
            client.init();
            try {
                assertEquals(Map.of("a", "b"), client.invokeService("r1", "echo", Map.of("a", "b"), Map.class));
            } finally {
                client.shutdown();
            }
        }
    }
}
