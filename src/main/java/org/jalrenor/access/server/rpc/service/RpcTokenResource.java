/*
 * Exposes token operations over gRPC: creating or refreshing tokens, looking a token up by its
 * reference, revoking, paged searching and existence checks. Each RPC hands a lambda to
 * GrpcResponseUtils.respond; the lambda first checks the caller's admin rights with
 * AuthorizationService, then converts the proto request, calls TokenService and maps the result
 * back to proto messages with the private helpers. Search responses also carry a paging position,
 * either as a numeric cursor or as a Base64 continue state, echoing the form the request used.
 */
package org.jalrenor.access.server.rpc.service;

import com.google.protobuf.StringValue;

import io.grpc.stub.StreamObserver;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.util.Strings;
import org.jalrenor.access.model.TokenResponseModel;
import org.jalrenor.access.proto.generated.CreatedTokenResponse;
import org.jalrenor.access.proto.generated.GetTokenByReferenceRequest;
import org.jalrenor.access.proto.generated.GetTokenByReferenceResponse;
import org.jalrenor.access.proto.generated.RevokeTokenRequest;
import org.jalrenor.access.proto.generated.RevokeTokenResponse;
import org.jalrenor.access.proto.generated.SearchTokenRequest;
import org.jalrenor.access.proto.generated.SearchTokenResponse;
import org.jalrenor.access.proto.generated.TokenCreateRefreshRequest;
import org.jalrenor.access.proto.generated.TokenDetails;
import org.jalrenor.access.proto.generated.TokenExistsRequest;
import org.jalrenor.access.proto.generated.TokenExistsResponse;
import org.jalrenor.access.proto.generated.TokenPayload;
import org.jalrenor.access.proto.generated.TokenResourceGrpc;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.model.Token;
import org.jalrenor.access.server.model.TokensWithPaging;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.token.InvalidTokenRequestException;
import org.jalrenor.access.server.service.token.SearchCursor;
import org.jalrenor.access.server.service.token.TokenService;
import org.jalrenor.access.util.InternalTokensUtils;
import org.jalrenor.access.util.TokenRevocationUtils;
import org.jalrenor.common.JsonUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RpcTokenResource extends TokenResourceGrpc.TokenResourceImplBase {

    private static final Logger log = LoggerFactory.getLogger(RpcTokenResource.class);

    private final TokenService tokenService;
    private final ProtoTokenMapper protoTokenMapper;
    private final ProtoSearchTokenMapper protoSearchTokenMapper;
    private final AuthorizationService authorizationService;
    /**
     * Supplies the revocation expiry threshold, in seconds, that toTokenDetails uses to mark
     * tokens revocable.
     */
    private final AccessInternalConfigurationService accessConfig;

    @Autowired
    public RpcTokenResource(
        TokenService tokenService,
        ProtoTokenMapper protoTokenMapper,
        ProtoSearchTokenMapper protoSearchTokenMapper,
        AuthorizationService authorizationService,
        AccessInternalConfigurationService accessConfig) {
        this.tokenService = tokenService;
        this.accessConfig = accessConfig;
        this.protoTokenMapper = protoTokenMapper;
        this.protoSearchTokenMapper = protoSearchTokenMapper;
        this.authorizationService = authorizationService;
    }

    @Override
    public void createOrRefreshToken(TokenCreateRefreshRequest request, StreamObserver<CreatedTokenResponse> responseObserver) {
        GrpcResponseUtils.respond(responseObserver, () -> {
                authorizationService.assertServiceAdmin();
                // The mapper turns the proto request into the service's request model; the result
                // is converted by toCreatedTokenResponse, which sets optional fields only when
                // present.
                TokenResponseModel responseModel = tokenService.createOrRefreshToken(protoTokenMapper.grpcTokenToTokenRequest(request), false);
                return this.toCreatedTokenResponse(responseModel);
            }
        );
    }

    @Override
    public void getTokenByReference(GetTokenByReferenceRequest request, StreamObserver<GetTokenByReferenceResponse> responseObserver) {
        GrpcResponseUtils.respond(responseObserver, () -> {
            authorizationService.assertServiceAdmin();
            Optional<Token> token;
            try {
                token = tokenService.getTokenByReference(request.getReferenceToken());
            } catch (InvalidTokenRequestException e) {
                log.warn("Invalid Token request by reference. Error: {}", e.getMessage());
                throw e;
            } catch (Exception e) {
                log.error("getTokenByReference exception. Error: {}", e.getMessage());
                throw e;
            }

            // An empty lookup becomes NotFoundException, so callers can tell an unknown reference
            // from an invalid request.
            if (token.isEmpty()) {
                log.debug("Token not found for reference token");
                throw new NotFoundException("Token not found for reference token");
            }

            TokenPayload tokenPayload;
            try {
                tokenPayload = toTokenPayload(token.get().getPayload());
            } catch (Exception e) {
                log.error("toTokenPayload exception. Error: {}", e.getMessage());
                throw e;
            }
            // toTokenPayload returns null only for a token stored without a payload; that case is
            // reported as an invalid request rather than as not found.
            if (tokenPayload == null) {
                log.warn("Token did not contain token payload, token id: {}", token.get().getId());
                throw new InvalidTokenRequestException("Token did not contain token payload");
            }

            return GetTokenByReferenceResponse.newBuilder()
                .setTokenPayload(tokenPayload)
                .build();
        });
    }

    @Override
    @Deprecated(forRemoval = true)
    public void revokeToken(RevokeTokenRequest request, StreamObserver<RevokeTokenResponse> responseObserver) {
        GrpcResponseUtils.respond(responseObserver, () -> {
            authorizationService.assertServiceAdmin();
            tokenService.revokeToken(request.getToken());
            return RevokeTokenResponse.newBuilder().build();
        });
    }

    @Override
    @Deprecated(forRemoval = true)
    public void searchUserTokens(SearchTokenRequest request, StreamObserver<SearchTokenResponse> responseObserver) {
        GrpcResponseUtils.respond(responseObserver, () -> {
            // Unlike the other RPCs here, impersonation admins may also search.
            authorizationService.assertImpersonationAdminOrServiceAdmin();
            TokensWithPaging tokens = tokenService.searchUserTokensWithCursor(protoSearchTokenMapper.map(request));
            // With no tokens the response has neither cursor nor continue state, so the caller
            // gets no position to continue from.
            if (tokens.getTokens().isEmpty()) {
                return SearchTokenResponse.newBuilder().build();
            }
            List<Token> tokensList = tokens.getTokens();
            // Internal tokens are dropped after the page is fetched, so a page may hold fewer
            // tokens than the service returned, while the cursors below still come from the
            // unfiltered page.
            List<Token> filteredTokensWithoutInternalTokens = tokensList.stream().filter(InternalTokensUtils.isNotInternalTokenFilter).toList();
            long createdCursor = tokens.getCreatedCursor();
            String orderByValueCursor = tokens.getOrderByColValCursor();
            SearchTokenResponse.Builder builder = toSearchTokenResponseBuilder(filteredTokensWithoutInternalTokens);

            // The continue state is the SearchCursor (order-by column value plus created position)
            // written as JSON, encoded as UTF-8 bytes and then Base64, giving an opaque string the
            // client sends back.
            String searchCursorAsString = Base64.getEncoder().encodeToString(JsonUtils.getInstance().writeValueAsString(SearchCursor.builder().orderByColVal(orderByValueCursor).created(createdCursor).build()).getBytes(StandardCharsets.UTF_8));
            //both continueState and cursor are not set in the request
            if (request.getCursor() <= 0 && Strings.isBlank(request.getContinueState())) {
                builder.setContinueState(searchCursorAsString);
                builder.setCursor(createdCursor);
                return builder.build();
            }
            //the continueState is set in the request
            if (request.getGetCursorCase().equals(SearchTokenRequest.GetCursorCase.CONTINUE_STATE)) {
                builder.setContinueState(searchCursorAsString);
                return builder.build();
            }
            //only the cursor is set in the request
            builder.setCursor(createdCursor);
            return builder.build();
        });
    }

    @Override
    public void exists(TokenExistsRequest request, StreamObserver<TokenExistsResponse> responseObserver) {
        GrpcResponseUtils.respond(responseObserver, () -> {
                authorizationService.assertServiceAdmin();
                // Only reports presence for the given id; no token data is returned.
                return TokenExistsResponse.newBuilder()
                    .setExists(tokenService.tokenExists(request.getTokenId()))
                    .build();
            }
        );
    }

    private CreatedTokenResponse toCreatedTokenResponse(TokenResponseModel responseModel) {
        CreatedTokenResponse.Builder builder = CreatedTokenResponse.newBuilder()
            .setAccessToken(responseModel.getAccessToken())
            .setScope(responseModel.getScope())
            .setTokenType(responseModel.getTokenType());
        // Generated protobuf setters reject null, so the nullable refresh token, reference token
        // and expiry are set only when present, and the two strings are wrapped in StringValue so
        // clients can test whether they were set.
        Optional.ofNullable(responseModel.getRefreshToken()).map(StringValue::of).ifPresent(builder::setRefreshToken);
        Optional.ofNullable(responseModel.getReferenceToken()).map(StringValue::of).ifPresent(builder::setReferenceToken);
        Optional.ofNullable(responseModel.getExpiresIn()).ifPresent(builder::setExpiresIn);
        return builder.build();
    }

    private SearchTokenResponse.Builder toSearchTokenResponseBuilder(List<Token> tokens) {
        SearchTokenResponse.Builder builder = SearchTokenResponse.newBuilder();
        tokens.forEach(token -> {
            builder.addTokens(toTokenDetails(token));
        });
        return builder;
    }

    private TokenDetails toTokenDetails(Token token) {
        // The configured threshold is in seconds; e.g. 3600 becomes 3,600,000 ms, passed with the
        // token's expiration and creation times to isRevocableByExpiry.
        long revocableExpiryThresholdMillis = TimeUnit.SECONDS.toMillis(accessConfig.getConfiguration().getToken().getRevocation().getRevocableExpiryThreshold());
        // A token counts as refreshable when it has a non-empty refresh token; the description is
        // optional and set only when non-null.
        TokenDetails.Builder builder = TokenDetails.newBuilder()
            .setTokenId(token.getId())
            .setSubject(token.getSubject())
            .setExpiry(token.getExpirationTime())
            .setIssuedAt(token.getCreated())
            .setIssuer(token.getOwner())
            .setRefreshable(token.getRefreshToken() != null && !token.getRefreshToken().isEmpty())
            .setRevocable(TokenRevocationUtils.isRevocableByExpiry(token.getExpirationTime(), token.getCreated(), revocableExpiryThresholdMillis));
        if (token.getDescription() != null) {
            builder.setDescription(StringValue.of(token.getDescription()));
        }
        return builder.build();
    }

    private TokenPayload toTokenPayload(org.jalrenor.access.server.model.TokenPayload tokenPayload) {
        // A null payload maps to null instead of an empty message, and getTokenByReference checks
        // for it.
        if (tokenPayload == null) {
            return null;
        }
        // A missing extension becomes an empty StringValue rather than leaving the field unset, so
        // clients always see the field present.
        return TokenPayload.newBuilder()
            .setTokenId(tokenPayload.getTokenId())
            .setKid(tokenPayload.getKid())
            .setSubject(tokenPayload.getSubject())
            .setExpiry(tokenPayload.getExpiry())
            .setIssuedAt(tokenPayload.getIssuedAt())
            .setIssuer(tokenPayload.getIssuer())
            .setAudience(tokenPayload.getAudience())
            .setExtension(tokenPayload.getExtension() != null ? StringValue.newBuilder().setValue(tokenPayload.getExtension()).build() : StringValue.newBuilder().build())
            .setScope(tokenPayload.getScope())
            .build();
    }

}
