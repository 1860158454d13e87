package org.jalrenor.access.server.model;

import lombok.Builder;
import lombok.Value;

/**
 * A token the server issued, as it keeps it.
 */
@Value
@Builder(toBuilder = true)
public class Token {
    String id;
    String subject;
    String owner;
    String description;
    long created;
    long expirationTime;
    String refreshToken;
    String referenceToken;
    TokenPayload payload;
}
