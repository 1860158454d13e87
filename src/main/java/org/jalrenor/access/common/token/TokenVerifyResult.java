package org.jalrenor.access.common.token;

import lombok.Builder;
import lombok.Value;

/**
 * The outcome of verifying a token: on success the verified access token, otherwise the reason.
 */
@Value
@Builder
public class TokenVerifyResult {
    boolean successful;
    @Builder.Default
    String reason = "";
    AccessToken accessToken;

    /**
     * The verified token as the caller sent it.
     */
    @Value
    public static class AccessToken {
        String tokenValue;
    }
}
