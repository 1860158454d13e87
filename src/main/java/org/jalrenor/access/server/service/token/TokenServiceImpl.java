package org.jalrenor.access.server.service.token;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.model.TokenResponseModel;
import org.jalrenor.access.server.model.Token;
import org.jalrenor.access.server.model.TokensWithPaging;
import org.springframework.stereotype.Service;

/**
 * Tokens kept in memory, by token id.
 */
@Service
public class TokenServiceImpl implements TokenService {

    private final Map<String, Token> tokens = new ConcurrentHashMap<>();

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
}
