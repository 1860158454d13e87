package org.jalrenor.access.server.rpc;

import java.io.IOException;
import java.io.InputStream;

import org.jalrenor.access.server.service.RpcService;

/**
 * Routes a CBOR-encoded request of the generic RPC channel to the handler registered by name.
 */
public interface ServiceInvoker {

    byte[] invoke(InputStream cborRequest, String requestedHandler, String requestId) throws IOException;

    void addService(RpcService service);
}
