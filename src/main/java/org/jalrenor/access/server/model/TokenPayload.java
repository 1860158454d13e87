/*
 * Immutable claim set made through its builder; expiry and issuedAt are plain longs, so an unset
 * one reads as zero.
 */
package org.jalrenor.access.server.model;

import lombok.Builder;
import lombok.Value;

/**
 * The claims a token carries.
 */
@Value
@Builder
public class TokenPayload {
    String tokenId;
    String kid;
    String subject;
    long expiry;
    long issuedAt;
    String issuer;
    String audience;
    String extension;
    String scope;
}
