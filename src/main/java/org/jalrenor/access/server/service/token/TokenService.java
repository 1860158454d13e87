package org.jalrenor.access.server.service.token;

import com.auth0.jwt.interfaces.DecodedJWT;

import org.jalrenor.access.common.SubjectFQN;
import org.jalrenor.access.server.exception.UnauthorizedException;

import java.util.Optional;

import org.jalrenor.access.model.TokenResponseModel;
import org.jalrenor.access.server.model.Token;
import org.jalrenor.access.server.model.TokensWithPaging;

/**
 * Creates, finds, searches and revokes tokens.
 */
public interface TokenService {

    TokenResponseModel createOrRefreshToken(TokenRequestEntityModel request, boolean internal);

    Optional<Token> getTokenByReference(String referenceToken);

    void revokeToken(String token);

    TokensWithPaging searchUserTokensWithCursor(TokenSearchFilter filter);

    boolean tokenExists(String tokenId);

    /**
     * Signs a new access token with the server's key; no expiry when expiresInSeconds is null.
     */
    String issueAccessToken(SubjectFQN subject, String scope, String audience, Long expiresInSeconds);

    /**
     * Checks the token's signature, expiry and revocation.
     *
     * @throws UnauthorizedException when the token is not valid
     */
    DecodedJWT verifyAccessToken(String accessToken);
}
