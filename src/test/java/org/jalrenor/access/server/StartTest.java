/*
 * Starts one server with a fresh temporary home, shared by all tests here, and checks which calls
 * it admits. Admitted are the bootstrap admin token read from the home and a client certificate
 * when trust is on; refused are a missing, malformed or expired token, a token without the admin
 * scope, and calls while the server is not ready. Tests that stop the server or need other
 * settings start a server of their own in try-with-resources, so the shared one keeps running.
 * Tokens are issued through the server's TokenService bean directly, not by a call.
 */
package org.jalrenor.access.server;

import static org.jalrenor.access.server.RunningServer.codeOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import io.grpc.Status;
import io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.NettyChannelBuilder;
import io.netty.handler.ssl.SslContextBuilder;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.common.SubjectFQN;
import org.jalrenor.access.proto.generated.GetAdminUsersRequest;
import org.jalrenor.access.proto.generated.PingRequest;
import org.jalrenor.access.proto.generated.SystemResourceGrpc;
import org.jalrenor.access.proto.generated.SystemResourceGrpc.SystemResourceBlockingStub;
import org.jalrenor.access.proto.generated.UserResourceGrpc;
import org.jalrenor.access.server.service.token.TokenService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StartTest {

    private static RunningServer server;

    @BeforeAll
    static void start() {
        server = RunningServer.start();
    }

    @AfterAll
    static void stop() throws InterruptedException {
        server.close();
    }

    /**
     * Issues a token for the subject "bob" of the given type in service access/test, with the
     * given scope; a negative lifetime yields a token that is already expired, and null is passed
     * on to the service as it is.
     */
    private static String token(String subjectType, String scope, Long expiresInSeconds) {
        return server.bean(TokenService.class).issueAccessToken(
                new SubjectFQN(new ServiceId("access", "test"), subjectType, "bob"), scope, "*", expiresInSeconds);
    }

    @Test
    void pingAnswersWithTheBootstrapToken() {
        assertNotNull(server.adminStub(SystemResourceGrpc::newBlockingStub).ping(PingRequest.getDefaultInstance()));
    }

    @Test
    void callsWithoutAGoodTokenAreUnauthenticated() {
        assertEquals(Status.Code.UNAUTHENTICATED, codeOf(() ->
                server.stub(SystemResourceGrpc::newBlockingStub, null).ping(PingRequest.getDefaultInstance())));
        assertEquals(Status.Code.UNAUTHENTICATED, codeOf(() ->
                server.stub(SystemResourceGrpc::newBlockingStub, "not-a-token").ping(PingRequest.getDefaultInstance())));
        // Expired sixty seconds before it is issued, so the token is well-formed but must still be
        // refused as unauthenticated.
        String expired = token(SubjectFQN.USERS, "admin", -60L);
        assertEquals(Status.Code.UNAUTHENTICATED, codeOf(() ->
                server.stub(SystemResourceGrpc::newBlockingStub, expired).ping(PingRequest.getDefaultInstance())));
    }

    @Test
    void serviceAdminCallsRefuseOtherTokens() {
        // An empty scope gives an authenticated caller without admin rights, so the call fails as
        // PERMISSION_DENIED rather than UNAUTHENTICATED.
        String userToken = token(SubjectFQN.USERS, "", null);
        assertEquals(Status.Code.PERMISSION_DENIED, codeOf(() ->
                server.stub(UserResourceGrpc::newBlockingStub, userToken).getAdminUsers(GetAdminUsersRequest.getDefaultInstance())));
        // The same call with the admin token succeeds and counts zero, because a fresh home holds
        // no admin users.
        assertEquals(0, server.adminStub(UserResourceGrpc::newBlockingStub)
                .getAdminUsers(GetAdminUsersRequest.getDefaultInstance()).getAdminUsersCount());
    }

    @Test
    void pingIsNotFoundWhileNotReady() throws InterruptedException {
        // A separate server, since stopping the bootstrap would break every other test on the
        // shared one.
        try (RunningServer stopping = RunningServer.start()) {
            // After the stop the port still answers, but ping reports NOT_FOUND instead of a
            // result.
            stopping.bean(AccessServerBootstrap.class).stop();
            SystemResourceBlockingStub stub = stopping.adminStub(SystemResourceGrpc::newBlockingStub);
            assertEquals(Status.Code.NOT_FOUND, codeOf(() -> stub.ping(PingRequest.getDefaultInstance())));
        }
    }

    @Test
    void withTrustOnlyClientsWithTheHomeCertificateAreServed() throws Exception {
        try (RunningServer trusted = RunningServer.start(Map.of("grpc.server.trust", true))) {
            var keys = trusted.home().resolve("etc/keys");
            // Trusts the home's root.crt and also presents root.crt with private.key as its client
            // certificate.
            var withCert = NettyChannelBuilder.forAddress("localhost", trusted.port()).sslContext(GrpcSslContexts.configure(
                    SslContextBuilder.forClient().trustManager(keys.resolve("root.crt").toFile())
                            .keyManager(keys.resolve("root.crt").toFile(), keys.resolve("private.key").toFile())).build()).build();
            // Same trust but no client certificate, so the server refuses the TLS handshake and
            // the call fails as UNAVAILABLE.
            var withoutCert = NettyChannelBuilder.forAddress("localhost", trusted.port()).sslContext(GrpcSslContexts.configure(
                    SslContextBuilder.forClient().trustManager(keys.resolve("root.crt").toFile())).build()).build();
            try {
                String token = trusted.adminToken();
                assertNotNull(RunningServer.withToken(SystemResourceGrpc.newBlockingStub(withCert), token)
                        .ping(PingRequest.getDefaultInstance()));
                assertEquals(Status.Code.UNAVAILABLE, codeOf(() -> RunningServer.withToken(
                        SystemResourceGrpc.newBlockingStub(withoutCert), token).ping(PingRequest.getDefaultInstance())));
            } finally {
                // These channels are built here and are not owned by the RunningServer, so they
                // are shut down in finally even when an assertion fails.
                withCert.shutdownNow().awaitTermination(5, TimeUnit.SECONDS);
                withoutCert.shutdownNow().awaitTermination(5, TimeUnit.SECONDS);
            }
        }
    }
}
