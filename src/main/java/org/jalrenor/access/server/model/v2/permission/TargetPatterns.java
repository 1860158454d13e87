package org.jalrenor.access.server.model.v2.permission;

import java.util.List;

import lombok.Builder;
import lombok.Value;

/**
 * The include and exclude patterns and attributes of one V2 permission target.
 */
@Value
@Builder
public class TargetPatterns {
    List<String> includePatterns;
    List<String> excludePatterns;
    List<String> includeAttributes;
    List<String> excludeAttributes;
}
