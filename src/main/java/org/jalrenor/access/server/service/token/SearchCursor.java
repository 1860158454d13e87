package org.jalrenor.access.server.service.token;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Where a token search page ends; sent to clients as Base64 of its JSON.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SearchCursor {
    private String orderByColVal;
    private Long created;
}
