package org.jalrenor.access.token;

import com.auth0.jwt.JWT;
import com.auth0.jwt.exceptions.JWTDecodeException;

import java.util.regex.Pattern;

/**
 * Tells an access token (a JWT) and a reference token ("rt-" and at least 32 URL-safe characters)
 * from any other string, such as a password, by form alone; nothing is verified here.
 */
public final class AccessAuthenticationResolver {
    public static final String REFERENCE_TOKEN_PREFIX = "rt-";
    private static final Pattern REFERENCE_TOKEN = Pattern.compile(Pattern.quote(REFERENCE_TOKEN_PREFIX) + "[A-Za-z0-9_-]{32,}");

    private AccessAuthenticationResolver() {
    }

    public static AccessTokenType getAccessTokenType(String value) {
        if (value == null || value.isBlank()) {
            return AccessTokenType.NOT_VALID_TOKEN;
        }
        if (REFERENCE_TOKEN.matcher(value).matches()) {
            return AccessTokenType.REFERENCE_TOKEN;
        }
        return isJwt(value) ? AccessTokenType.ACCESS_TOKEN : AccessTokenType.NOT_VALID_TOKEN;
    }

    private static boolean isJwt(String value) {
        try {
            return JWT.decode(value).getAlgorithm() != null;
        } catch (JWTDecodeException e) {
            return false;
        }
    }
}
