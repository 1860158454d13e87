package org.jalrenor.access.model;

import lombok.Builder;
import lombok.Value;

/**
 * A created or refreshed token as returned to the caller; the refresh token, reference token and
 * expiry are null when not issued.
 */
@Value
@Builder
public class TokenResponseModel {
    String accessToken;
    String scope;
    String tokenType;
    String refreshToken;
    String referenceToken;
    Long expiresIn;
}
