package org.jalrenor.access.server.model;

import java.util.List;

import lombok.Builder;
import lombok.Value;

/**
 * One page of a token search and the cursor values of its last token.
 */
@Value
@Builder
public class TokensWithPaging {
    @Builder.Default
    List<Token> tokens = List.of();
    long createdCursor;
    String orderByColValCursor;
}
