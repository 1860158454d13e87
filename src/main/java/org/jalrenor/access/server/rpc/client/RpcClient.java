/*
 * Contract for clients that call named remote services with typed requests and register using a
 * token.
 */
package org.jalrenor.access.server.rpc.client;

import java.util.List;

public interface RpcClient {

    <T, R> R invokeService(String requestId, String service, T request, Class<R> respCls);

    String getClientName();

    List<String> registerClient(String token);
}
