/*
 * Starts one server for the whole class over a fresh home whose import file defines three users,
 * then drives the authentication and token gRPC services through admin stubs. The tests share that
 * server and its state, so each keeps to its own users: alice for most token checks, carol alone
 * for login suspension, bob as the disabled user, and erin only for token search. Helpers create
 * refreshable tokens for audience "svc@*" with a reference token, build verify requests, and call
 * ping with a token as the caller's credential.
 */
package org.jalrenor.access.server;

import static org.jalrenor.access.server.RunningServer.codeOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.google.protobuf.Int64Value;
import com.google.protobuf.StringValue;

import io.grpc.Status;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.List;
import java.util.Map;

import org.jalrenor.access.proto.generated.AuthenticateRequest;
import org.jalrenor.access.proto.generated.AuthenticationResourceGrpc;
import org.jalrenor.access.proto.generated.AuthenticationResourceGrpc.AuthenticationResourceBlockingStub;
import org.jalrenor.access.proto.generated.CreatedTokenResponse;
import org.jalrenor.access.proto.generated.GetTokenByReferenceRequest;
import org.jalrenor.access.proto.generated.MTlsCertificateRequest;
import org.jalrenor.access.proto.generated.Mtls;
import org.jalrenor.access.proto.generated.PingRequest;
import org.jalrenor.access.proto.generated.RevokeTokenRequest;
import org.jalrenor.access.proto.generated.SearchTokenRequest;
import org.jalrenor.access.proto.generated.SearchTokenResponse;
import org.jalrenor.access.proto.generated.SystemResourceGrpc;
import org.jalrenor.access.proto.generated.TokenCreateRefreshRequest;
import org.jalrenor.access.proto.generated.TokenDetails;
import org.jalrenor.access.proto.generated.TokenExistsRequest;
import org.jalrenor.access.proto.generated.TokenResourceGrpc;
import org.jalrenor.access.proto.generated.TokenResourceGrpc.TokenResourceBlockingStub;
import org.jalrenor.access.proto.generated.TokenVerifyRequest;
import org.jalrenor.access.proto.generated.UiLogin;
import org.jalrenor.access.proto.generated.UserCredentials;
import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AuthenticationAndTokensTest {

    private static RunningServer server;
    private static AuthenticationResourceBlockingStub authentication;
    private static TokenResourceBlockingStub tokens;

    @BeforeAll
    static void start() throws IOException {
        // Each run gets a new home, so the importer reads the file written below when the server
        // starts.
        Path home = RunningServer.newHome();
        Files.createDirectories(home.resolve("etc"));
        // alice has an email and the group readers, carol has only a password, and bob has the
        // status "disabled", which the importer upper-cases into a UserStatus constant.
        Files.writeString(home.resolve("etc/import.json"), """
                {"users": [{"username": "alice", "password": "alice-pw", "email": "alice@example.com", "groups": ["readers"]},
                           {"username": "carol", "password": "carol-pw"},
                           {"username": "bob", "password": "bob-pw", "status": "disabled"}]}
                """);
        // Client login suspension is on and allows two failures, so an attempt after two wrong
        // passwords is refused.
        server = RunningServer.start(Map.of("access.home", home.toString(),
                "access.security.client-login-suspension-enabled", true, "access.security.login-suspension.max-failures", 2));
        authentication = server.adminStub(AuthenticationResourceGrpc::newBlockingStub);
        tokens = server.adminStub(TokenResourceGrpc::newBlockingStub);
    }

    @AfterAll
    static void stop() throws InterruptedException {
        server.close();
    }

    private static CreatedTokenResponse create(String username, String scope, Long expiresIn) {
        TokenCreateRefreshRequest.Builder request = TokenCreateRefreshRequest.newBuilder()
                .setUsername(StringValue.of(username)).setScope(scope).setAudience(StringValue.of("svc@*"))
                .setDescription(StringValue.of("for " + username)).setRefreshable(true).setIncludeReferenceToken(true);
        // Without expiresIn the server's default lifetime applies.
        if (expiresIn != null) {
            request.setExpiresIn(Int64Value.of(expiresIn));
        }
        return tokens.createOrRefreshToken(request.build());
    }

    private static TokenVerifyRequest verify(String token, String audience) {
        return TokenVerifyRequest.newBuilder().setToken(token).setVerifyAudience(audience).build();
    }

    private static void ping(String token) {
        server.stub(SystemResourceGrpc::newBlockingStub, token).ping(PingRequest.getDefaultInstance());
    }

    @Test
    void tokensVerifyOnlyWhenSignedCurrentAndMeantForTheAudience() throws Exception {
        String token = create("alice", "read", 3600L).getAccessToken();
        // The token's audience "svc@*" admits any node of svc, so "svc@node1" passes and
        // "other@node1" fails.
        assertTrue(authentication.verifyToken(verify(token, "svc@node1")).getSuccessful());
        assertTrue(authentication.verifyBackOfficeToken(verify(token, "svc@node1")).getSuccessful());
        assertFalse(authentication.verifyToken(verify(token, "other@node1")).getSuccessful());

        // An expiresIn of 1 has passed by the end of the two-second sleep, so this token no longer
        // verifies.
        String expired = create("alice", "read", 1L).getAccessToken();
        Thread.sleep(2000);
        assertFalse(authentication.verifyToken(verify(expired, "")).getSuccessful());

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair foreignKeys = generator.generateKeyPair();
        // Copies the real subject and sets audience "*@*", but signs with a freshly generated RSA
        // key pair the server does not know; the refusal must carry a reason.
        String foreign = JWT.create().withSubject(JWT.decode(token).getSubject()).withAudience("*@*")
                .sign(Algorithm.RSA256((RSAPublicKey) foreignKeys.getPublic(), (RSAPrivateKey) foreignKeys.getPrivate()));
        var refused = authentication.verifyToken(verify(foreign, ""));
        assertFalse(refused.getSuccessful());
        assertFalse(refused.getReason().isEmpty());
        // verifyToken accepts an empty audience, but verifyBackOfficeToken rejects it as
        // INVALID_ARGUMENT.
        assertEquals(Status.Code.INVALID_ARGUMENT, codeOf(() -> authentication.verifyBackOfficeToken(verify(token, ""))));
    }

    @Test
    void usersAndServicesAuthenticateByEachMethod() {
        // Credentials, UI login, HTTP SSO and a token each resolve to the same imported user; the
        // SSO request names the user without any password.
        var byCredentials = authentication.authenticate(AuthenticateRequest.newBuilder()
                .setUserCredentials(UserCredentials.newBuilder().setUsername("alice").setPassword("alice-pw")).build());
        assertEquals("alice@example.com", byCredentials.getUser().getEmail());
        assertEquals("readers", byCredentials.getUser().getGroups(0).getName());
        assertEquals("alice", authentication.authenticate(AuthenticateRequest.newBuilder()
                .setUiLogin(UiLogin.newBuilder().setUsername("alice").setPassword("alice-pw")).build()).getUser().getUsername());
        assertEquals("alice", authentication.authenticate(AuthenticateRequest.newBuilder()
                .setHttpSso(AuthenticateRequest.HttpSso.newBuilder().setUsername("alice")).build()).getUser().getUsername());
        var byToken = authentication.authenticate(AuthenticateRequest.newBuilder()
                .setTokenVerifyRequest(verify(create("alice", "read", null).getAccessToken(), "")).build());
        assertEquals("read", byToken.getUser().getAuthority(0).getScope());
        // The admin token authenticates as a service rather than a user, with the single scope
        // admin.
        var service = authentication.authenticate(AuthenticateRequest.newBuilder()
                .setTokenVerifyRequest(verify(server.adminToken(), "")).build());
        assertEquals(List.of("admin"), service.getService().getScopeList());

        // A wrong password is INVALID_ARGUMENT, the right password for disabled bob is
        // PERMISSION_DENIED, and a request with no method set is INVALID_ARGUMENT.
        assertEquals(Status.Code.INVALID_ARGUMENT, codeOf(() -> authentication.authenticate(AuthenticateRequest.newBuilder()
                .setUserCredentials(UserCredentials.newBuilder().setUsername("alice").setPassword("wrong")).build())));
        assertEquals(Status.Code.PERMISSION_DENIED, codeOf(() -> authentication.authenticate(AuthenticateRequest.newBuilder()
                .setUserCredentials(UserCredentials.newBuilder().setUsername("bob").setPassword("bob-pw")).build())));
        assertEquals(Status.Code.INVALID_ARGUMENT, codeOf(() -> authentication.authenticate(AuthenticateRequest.getDefaultInstance())));
    }

    @Test
    void mtlsLoginNeedsALicence() {
        // mTLS login is refused as PERMISSION_DENIED whatever the certificate holds.
        assertEquals(Status.Code.PERMISSION_DENIED, codeOf(() -> authentication.authenticate(AuthenticateRequest.newBuilder()
                .setMtls(Mtls.newBuilder().setCertificate("certificate")).build())));
    }

    @Test
    void failedLoginsSuspendTheUser() {
        // With max-failures at 2, two wrong passwords suspend carol, and the third attempt is
        // refused as RESOURCE_EXHAUSTED even with her right password through UI login. Only this
        // test uses carol, so the suspension does not reach the other tests.
        AuthenticateRequest wrong = AuthenticateRequest.newBuilder()
                .setUserCredentials(UserCredentials.newBuilder().setUsername("carol").setPassword("wrong")).build();
        assertEquals(Status.Code.INVALID_ARGUMENT, codeOf(() -> authentication.authenticate(wrong)));
        assertEquals(Status.Code.INVALID_ARGUMENT, codeOf(() -> authentication.authenticate(wrong)));
        assertEquals(Status.Code.RESOURCE_EXHAUSTED, codeOf(() -> authentication.authenticate(AuthenticateRequest.newBuilder()
                .setUiLogin(UiLogin.newBuilder().setUsername("carol").setPassword("carol-pw")).build())));
    }

    @Test
    void theMtlsPrincipalComesFromTheCertificate() throws IOException {
        // The PEM text of the home's root certificate is URL-encoded before it is sent.
        MTlsCertificateRequest request = MTlsCertificateRequest.newBuilder().setCertificate(URLEncoder.encode(
                Files.readString(server.home().resolve("etc/keys/root.crt")), StandardCharsets.UTF_8)).build();
        // While mTLS is off, the call is UNIMPLEMENTED.
        assertEquals(Status.Code.UNIMPLEMENTED, codeOf(() -> authentication.extractMTlsPrincipal(request)));
        server.set("access.security.mtls.enabled", true);
        try {
            String serverId = server.bean(AccessNodeIdProvider.class).getAccessServerId().getFormattedName();
            // With the username pattern CN=([^,]+), the principal is the server id, then
            // "/users/", then the name the pattern captures from the certificate.
            assertEquals(serverId + "/users/localhost", authentication.extractMTlsPrincipal(request).getUserSubject());
            assertEquals(Status.Code.INVALID_ARGUMENT, codeOf(() -> authentication.extractMTlsPrincipal(
                    MTlsCertificateRequest.newBuilder().setCertificate("not a certificate").build())));
            // An unparseable pattern makes extraction fail as FAILED_PRECONDITION.
            server.set("access.security.mtls.username-pattern", "CN=([");
            assertEquals(Status.Code.FAILED_PRECONDITION, codeOf(() -> authentication.extractMTlsPrincipal(request)));
        } finally {
            server.set("access.security.mtls.enabled", false);
            server.set("access.security.mtls.username-pattern", "CN=([^,]+)");
        }
    }

    @Test
    void createdTokensAuthenticateAndRefreshReplacesThePair() {
        CreatedTokenResponse created = create("alice", "read write", 3600L);
        assertEquals("read write", created.getScope());
        ping(created.getAccessToken());
        // Refreshing returns a new pair; the old access token then fails as UNAUTHENTICATED, and
        // the old refresh token is refused as PERMISSION_DENIED.
        CreatedTokenResponse refreshed = tokens.createOrRefreshToken(TokenCreateRefreshRequest.newBuilder()
                .setGrantType("refresh_token").setRefreshToken(created.getRefreshToken()).build());
        assertNotEquals(created.getRefreshToken(), refreshed.getRefreshToken());
        ping(refreshed.getAccessToken());
        assertEquals(Status.Code.UNAUTHENTICATED, codeOf(() -> ping(created.getAccessToken())));
        assertEquals(Status.Code.PERMISSION_DENIED, codeOf(() -> tokens.createOrRefreshToken(TokenCreateRefreshRequest.newBuilder()
                .setGrantType("refresh_token").setRefreshToken(created.getRefreshToken()).build())));
    }

    @Test
    void aReferenceTokenGivesThePayloadAndTheTokenExists() {
        CreatedTokenResponse created = create("alice", "read", null);
        var payload = tokens.getTokenByReference(GetTokenByReferenceRequest.newBuilder()
                .setReferenceToken(created.getReferenceToken().getValue()).build()).getTokenPayload();
        // The subject has the form "<server id>/users/<name>", and the audience is the one create
        // sets.
        assertTrue(payload.getSubject().endsWith("/users/alice"));
        assertEquals("svc@*", payload.getAudience());
        assertTrue(tokens.exists(TokenExistsRequest.newBuilder().setTokenId(payload.getTokenId()).build()).getExists());
        assertFalse(tokens.exists(TokenExistsRequest.newBuilder().setTokenId("unknown").build()).getExists());
        // An unknown reference is NOT_FOUND.
        assertEquals(Status.Code.NOT_FOUND, codeOf(() -> tokens.getTokenByReference(GetTokenByReferenceRequest.newBuilder()
                .setReferenceToken("rt-unknown").build())));
    }

    @Test
    void aRevokedTokenNeitherAuthenticatesNorVerifies() {
        String token = create("alice", "read", null).getAccessToken();
        // A token created without expiresIn can be revoked, and after that it fails both as a
        // caller credential and in verifyToken.
        tokens.revokeToken(RevokeTokenRequest.newBuilder().setToken(token).build());
        assertEquals(Status.Code.UNAUTHENTICATED, codeOf(() -> ping(token)));
        assertFalse(authentication.verifyToken(verify(token, "")).getSuccessful());
    }

    @Test
    void aTokenShorterLivedThanTheThresholdIsNotRevoked() {
        // A 600-second lifetime is below this server's revocable expiry threshold, so revocation
        // is refused as INVALID_ARGUMENT and the token still verifies.
        String token = create("alice", "read", 600L).getAccessToken();
        assertEquals(Status.Code.INVALID_ARGUMENT, codeOf(() -> tokens.revokeToken(RevokeTokenRequest.newBuilder().setToken(token).build())));
        assertTrue(authentication.verifyToken(verify(token, "")).getSuccessful());
    }

    @Test
    void userTokensAreSearchedPageByPageWithoutInternalTokens() {
        for (int i = 0; i < 3; i++) {
            create("erin", "read", null);
        }
        SearchTokenRequest first = SearchTokenRequest.newBuilder().setFilter("*/erin").setLimit(2).build();
        SearchTokenResponse page = tokens.searchUserTokens(first);
        assertEquals(2, page.getTokensCount());
        // The cursor and the continue state are two ways to resume the same search, and both yield
        // the one remaining token.
        SearchTokenResponse byCursor = tokens.searchUserTokens(first.toBuilder().setCursor(page.getCursor()).build());
        assertEquals(1, byCursor.getTokensCount());
        SearchTokenResponse byState = tokens.searchUserTokens(first.toBuilder().setContinueState(page.getContinueState()).build());
        assertEquals(byCursor.getTokens(0).getTokenId(), byState.getTokens(0).getTokenId());
        // Even with "*", every subject contains "/users/", so internal tokens such as the admin
        // token are left out.
        assertTrue(tokens.searchUserTokens(SearchTokenRequest.newBuilder().setFilter("*").build()).getTokensList().stream()
                .map(TokenDetails::getSubject).allMatch(subject -> subject.contains("/users/")));
    }
}
