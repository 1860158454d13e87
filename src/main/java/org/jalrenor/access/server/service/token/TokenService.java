package org.jalrenor.access.server.service.token;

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
}
