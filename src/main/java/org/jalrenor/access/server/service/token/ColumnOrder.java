package org.jalrenor.access.server.service.token;

/**
 * The token column a search is ordered by.
 */
public enum ColumnOrder {
    ISSUED_AT,
    TOKEN_ID,
    ISSUER,
    SUBJECT,
    EXPIRY
}
