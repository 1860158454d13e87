package org.jalrenor.access.token;

/**
 * What a credential string is, as far as its form tells.
 */
public enum AccessTokenType {
    ACCESS_TOKEN,
    REFERENCE_TOKEN,
    NOT_VALID_TOKEN
}
