/*
 * Serves the authentication gRPC endpoints: token verification, back-office token verification,
 * login by several credential kinds, and extraction of a user subject from an mTLS certificate.
 * Each RPC hands its work as a supplier to GrpcResponseUtils.respond together with the response
 * observer. Token verification and mTLS extraction first require the caller to be a service admin;
 * authenticate makes no such check. Failures are raised as gRPC Status runtime exceptions with a
 * specific code, such as INVALID_ARGUMENT for bad certificates, UNIMPLEMENTED when mTLS is off,
 * FAILED_PRECONDITION for a broken extraction pattern, and INTERNAL otherwise.
 */
package org.jalrenor.access.server.rpc.service;

import com.google.protobuf.StringValue;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import jakarta.annotation.Nonnull;

import java.io.UnsupportedEncodingException;
import java.security.cert.CertificateException;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.common.SubjectFQN;
import org.jalrenor.access.common.token.TokenVerifyResult;
import org.jalrenor.access.proto.generated.AuthenticateRequest;
import org.jalrenor.access.proto.generated.AuthenticateResponse;
import org.jalrenor.access.proto.generated.AuthenticationResourceGrpc;
import org.jalrenor.access.proto.generated.MTlsCertificateRequest;
import org.jalrenor.access.proto.generated.MTlsPrincipalResponse;
import org.jalrenor.access.proto.generated.TokenVerifyRequest;
import org.jalrenor.access.proto.generated.TokenVerifyResponse;
import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.auth.UserAuthenticationService;
import org.jalrenor.access.server.service.auth.crowd.CrowdAuthenticationToken;
import org.jalrenor.access.server.service.auth.model.LoginPrincipal;
import org.jalrenor.access.server.service.auth.model.LoginServicePrincipal;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.jalrenor.access.server.service.auth.mtls.MtlsService;
import org.jalrenor.common.ArgUtils;
import org.jalrenor.common.JsonUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;

@Component
public class RpcAuthenticationResource extends AuthenticationResourceGrpc.AuthenticationResourceImplBase {

    /**
     * Shared status for both a certificate that cannot be parsed and a certificate from which no
     * username could be resolved.
     */
    private static final Status BAD_CERTIFICATE_STATUS = Status.Code.INVALID_ARGUMENT.toStatus().withDescription("bad certificate");
    private static final Logger log = LoggerFactory.getLogger(RpcAuthenticationResource.class);

    private final AuthenticationService authenticationService;
    private final UserAuthenticationService userAuthenticationService;
    private final AuthorizationService authorizationService;
    private final MtlsService mtlsService;
    private final ProtoAccessUserMapper mapper;
    private final AccessNodeIdProvider idProvider;

    @Autowired
    public RpcAuthenticationResource(AuthenticationService authenticationService,
                                     UserAuthenticationService userAuthenticationService,
                                     AuthorizationService authorizationService,
                                     MtlsService mtlsService, ProtoAccessUserMapper mapper,
                                     AccessNodeIdProvider idProvider) {
        this.authenticationService = authenticationService;
        this.userAuthenticationService = userAuthenticationService;
        this.authorizationService = authorizationService;
        this.mtlsService = mtlsService;
        this.mapper = mapper;
        this.idProvider = idProvider;
    }

    @Override
    public void verifyToken(TokenVerifyRequest request, StreamObserver<TokenVerifyResponse> responseObserver) {
        GrpcResponseUtils.respond(responseObserver, () -> {
            authorizationService.assertServiceAdmin();
            // A blank audience is passed on as null; any other value is parsed as a formatted
            // ServiceId before verification.
            var audienceServiceId = StringUtils.isBlank(request.getVerifyAudience()) ? null :ServiceId.fromFormattedName(request.getVerifyAudience());

            var entity = authenticationService.verifyToken(request.getToken(), audienceServiceId);
            return buildTokenVerifyResponse(entity);

        });
    }

    @Override
    public void verifyBackOfficeToken(TokenVerifyRequest request, StreamObserver<TokenVerifyResponse> responseObserver) {
        GrpcResponseUtils.respond(responseObserver, () -> {
            authorizationService.assertServiceAdmin();
            // Unlike verifyToken, the audience is mandatory here, so a blank value fails before
            // any parsing or verification.
            ArgUtils.requireNonBlank(request.getVerifyAudience(), "serviceId is required");
            var audienceServiceId = ServiceId.fromFormattedName(request.getVerifyAudience());

            var entity = authenticationService.verifyBackOfficeToken(request.getToken(), audienceServiceId);
            return buildTokenVerifyResponse(entity);
        });
    }

    private TokenVerifyResponse buildTokenVerifyResponse(TokenVerifyResult entity) {
        // The access token is optional in the result. It is sent in a StringValue wrapper only
        // when present, so the caller can tell an absent token from an empty one.
        String accessTokenValue = entity.getAccessToken()==null ? null : entity.getAccessToken().getTokenValue();
        var builder = TokenVerifyResponse.newBuilder()
                .setSuccessful(entity.isSuccessful())
                .setReason(entity.getReason());

        if (accessTokenValue != null) {
            builder.setAccessToken(StringValue.of(accessTokenValue));
        }
        return builder.build();
    }

    @Override
    public void authenticate(AuthenticateRequest request, StreamObserver<AuthenticateResponse> responseObserver) {
        GrpcResponseUtils.respond(responseObserver, () -> getAuthenticateResponse(request));
    }

    @Nonnull
    private AuthenticateResponse getAuthenticateResponse(AuthenticateRequest request) {
        Authentication authentication;
        // The oneof case selects which UserAuthenticationService method runs. An unset oneof falls
        // to the default branch and fails with IllegalArgumentException.
        switch (request.getAuthMethodsCase()) {
            case USERCREDENTIALS -> authentication = userAuthenticationService.authenticate(
                    request.getUserCredentials().getUsername(),
                    request.getUserCredentials().getPassword());

            case HTTPSSO -> authentication = userAuthenticationService.authenticateHttpSso(
                    request.getHttpSso().getUsername());

            case TOKENVERIFYREQUEST -> authentication = userAuthenticationService.authenticateToken(
                    request.getTokenVerifyRequest().getToken(),
                    request.getTokenVerifyRequest().getVerifyAudience());

            case UILOGIN -> authentication = userAuthenticationService.uiLogin(
                    request.getUiLogin().getUsername(),
                    request.getUiLogin().getPassword());

            case MTLS -> authentication = userAuthenticationService.authenticateMtls(
                    request.getMtls().getCertificate());

            default -> throw new IllegalArgumentException("Authentication method not set");
        }

        return buildAuthenticationResponse(authentication);
    }

    @Nonnull
    private AuthenticateResponse buildAuthenticationResponse(Authentication authentication) {
        var builder = AuthenticateResponse.newBuilder();

        // The principal is cast to LoginPrincipal. A USER principal yields user details, plus the
        // Crowd cookie as JSON when the token carries one. A SERVICE principal yields service
        // details. Any other type leaves both unset.
        var principal = (LoginPrincipal) authentication.getPrincipal();
        switch (principal.getPrincipalType()) {
            case USER:
                builder.setUser(mapper.toUserDetails((LoginUser) principal));
                if (authentication instanceof CrowdAuthenticationToken crowdToken && crowdToken.getCookie() != null) {
                    builder.setCookie(JsonUtils.getInstance().writeValueAsString(crowdToken.getCookie()));
                }
                break;
            case SERVICE:
                builder.setService(mapper.toServiceDetails((LoginServicePrincipal) principal));
                break;
        }
        return builder.build();
    }

    @Override
    public void extractMTlsPrincipal(MTlsCertificateRequest request, StreamObserver<MTlsPrincipalResponse> responseObserver) {
        // This calls the one-argument private overload. The two-argument public method is not
        // re-entered.
        GrpcResponseUtils.respond(responseObserver, () -> extractMTlsPrincipal(request));
    }

    /**
     * The checks run in order: service-admin assertion, then the mTLS-enabled check, then
     * certificate parsing. A caller without admin rights never learns whether mTLS is on.
     */
    private MTlsPrincipalResponse extractMTlsPrincipal(MTlsCertificateRequest request) {
        authorizationService.assertServiceAdmin();
        assertMTlsIsEnabled();

        String username = getUsername(request.getCertificate());
        if (StringUtils.isBlank(username)) {
            log.debug("Could not extract username");
            throw BAD_CERTIFICATE_STATUS.asRuntimeException();
        }

        // The subject is built from this access server's id, the USERS category and the resolved
        // username, and is returned in its formatted form.
        SubjectFQN subjectFQN = new SubjectFQN(idProvider.getAccessServerId(), SubjectFQN.USERS, username);
        return MTlsPrincipalResponse.newBuilder()
                .setUserSubject(subjectFQN.getFormattedName())
                .build();
    }

    private void assertMTlsIsEnabled() {
        if (!mtlsService.isEnabled()) {
            throw Status.UNIMPLEMENTED.withDescription("mTLS is disabled").asRuntimeException();
        }
    }

    /**
     * Turns resolution failures into gRPC statuses. Encoding or certificate errors give
     * INVALID_ARGUMENT. A PatternSyntaxException, thrown directly or as the direct cause of
     * another exception, gives FAILED_PRECONDITION. Anything else gives INTERNAL with the original
     * exception attached as its cause.
     */
    private String getUsername(String certificateString) {
        try {
            return mtlsService.resolveUsername(certificateString);
        } catch (UnsupportedEncodingException | CertificateException e) {
            log.warn("Cannot parse input as X509 certificate", e);
            throw BAD_CERTIFICATE_STATUS.asRuntimeException();
        } catch (PatternSyntaxException pse) {
            log.warn("Cannot parse configured extraction regular expression", pse);
            throw Status.Code.FAILED_PRECONDITION.toStatus()
                    .withDescription("cannot parse configured extraction regular expression")
                    .asRuntimeException();
        } catch (Exception e) {
            // Only the immediate cause is inspected. A PatternSyntaxException nested deeper falls
            // through to INTERNAL, and this branch logs nothing.
            if (e.getCause() instanceof PatternSyntaxException) {
                throw Status.Code.FAILED_PRECONDITION.toStatus()
                        .withDescription("cannot parse configured extraction regular expression")
                        .asRuntimeException();
            }

            log.error("Could not resolve username from mtls certificate", e);
            throw Status.Code.INTERNAL.toStatus()
                    .withDescription("Could not resolve username from mtls certificate")
                    .withCause(e)
                    .asRuntimeException();
        }
    }
}
