package org.jalrenor.access.server.service.token;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.common.SubjectFQN;
import org.jalrenor.access.model.TokenResponseModel;
import org.jalrenor.access.server.exception.UnauthorizedException;
import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.model.Token;
import org.jalrenor.access.server.model.TokensWithPaging;
import org.jalrenor.access.server.service.CertificateService;
import org.springframework.stereotype.Service;

/**
 * Tokens kept in memory, by token id.
 */
@Service
public class TokenServiceImpl implements TokenService {

    public static final String SCOPE_CLAIM = "scp";

    private final Map<String, Token> tokens = new ConcurrentHashMap<>();
    private final Set<String> revokedTokenIds = ConcurrentHashMap.newKeySet();
    private final CertificateService certificateService;
    private final AccessNodeIdProvider nodeIdProvider;

    public TokenServiceImpl(CertificateService certificateService, AccessNodeIdProvider nodeIdProvider) {
        this.certificateService = certificateService;
        this.nodeIdProvider = nodeIdProvider;
    }

    @Override
    public TokenResponseModel createOrRefreshToken(TokenRequestEntityModel request, boolean internal) {
        throw new UnsupportedOperationException("Authentication and token calls");
    }

    @Override
    public Optional<Token> getTokenByReference(String referenceToken) {
        if (StringUtils.isBlank(referenceToken)) {
            throw new InvalidTokenRequestException("Reference token is required");
        }
        return tokens.values().stream()
                .filter(token -> referenceToken.equals(token.getReferenceToken()))
                .findFirst();
    }

    @Override
    public void revokeToken(String token) {
        throw new UnsupportedOperationException("Authentication and token calls");
    }

    @Override
    public TokensWithPaging searchUserTokensWithCursor(TokenSearchFilter filter) {
        throw new UnsupportedOperationException("Authentication and token calls");
    }

    @Override
    public boolean tokenExists(String tokenId) {
        return tokenId != null && tokens.containsKey(tokenId);
    }

    @Override
    public String issueAccessToken(SubjectFQN subject, String scope, String audience, Long expiresInSeconds) {
        Instant now = Instant.now();
        JWTCreator.Builder builder = JWT.create()
                .withJWTId(UUID.randomUUID().toString())
                .withSubject(subject.getFormattedName())
                .withIssuer(nodeIdProvider.getAccessServerId().getFormattedName())
                .withAudience(audience)
                .withIssuedAt(now)
                .withClaim(SCOPE_CLAIM, scope);
        if (expiresInSeconds != null) {
            builder.withExpiresAt(now.plusSeconds(expiresInSeconds));
        }
        return builder.sign(algorithm());
    }

    @Override
    public DecodedJWT verifyAccessToken(String accessToken) {
        DecodedJWT jwt;
        try {
            jwt = JWT.require(algorithm()).build().verify(accessToken);
        } catch (JWTVerificationException e) {
            throw new UnauthorizedException("Invalid access token: " + e.getMessage(), e);
        }
        if (revokedTokenIds.contains(jwt.getId())) {
            throw new UnauthorizedException("Token revoked");
        }
        return jwt;
    }

    private Algorithm algorithm() {
        return Algorithm.RSA256((RSAPublicKey) certificateService.getRootCertificate().getPublicKey(),
                (RSAPrivateKey) certificateService.getPrivateKey());
    }
}
