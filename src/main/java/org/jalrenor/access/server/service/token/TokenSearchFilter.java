package org.jalrenor.access.server.service.token;

import lombok.Builder;
import lombok.Value;

/**
 * The criteria and page of a token search.
 */
@Value
@Builder
public class TokenSearchFilter {
    String pattern;
    int limit;
    boolean onlyRevocable;
    SearchCursor cursor;
    OrderBy orderBy;
    String projectKey;
}
