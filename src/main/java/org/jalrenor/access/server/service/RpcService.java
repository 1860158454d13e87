package org.jalrenor.access.server.service;

import java.util.Collection;

/**
 * A service of the generic RPC channel: the handlers it contributes.
 */
public interface RpcService {

    Collection<RpcHandler<?, ?>> handlers();
}
