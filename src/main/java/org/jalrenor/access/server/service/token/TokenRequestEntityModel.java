/*
 * Mutable request holding the fields createOrRefreshToken reads when it issues or refreshes a
 * token.
 */
package org.jalrenor.access.server.service.token;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A request to create or refresh a token.
 */
@Data
@NoArgsConstructor
public class TokenRequestEntityModel {
    /**
     * A value of refresh_token here, or any non-empty refreshToken, sends the request down the
     * refresh path, which reads only refreshToken.
     */
    private String grantTypeString;
    private String scope;
    private boolean refreshable;
    private boolean includeReferenceToken;
    private String extension;
    private String refreshToken;
    private String username;
    private String description;
    private String issuer;
    private Long expiresIn;
    private String audience;
    private boolean forceRevocable;
    private String projectKey;
    private String impersonatedTenantId;
}
