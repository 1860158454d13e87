package org.jalrenor.access.server.rpc.common;

import lombok.Data;

/**
 * Per-request details a client sends along with a generic RPC call.
 */
@Data
public class ServiceContext {
    private String requestId;
    private String authToken;
}
