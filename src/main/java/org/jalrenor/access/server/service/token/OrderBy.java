package org.jalrenor.access.server.service.token;

import lombok.Builder;
import lombok.Value;

/**
 * Order of a token search.
 */
@Value
@Builder
public class OrderBy {
    ColumnOrder orderByCol;
    boolean descendingOrder;
}
