/*
 * Routes CBOR-encoded requests to handlers registered by name. After Spring injects the optional
 * list of RpcService beans, init copies every handler of every service into one name-keyed map.
 * invoke then looks up the named handler, decodes the CBOR stream into that handler's request
 * class, applies its function and encodes the result back to CBOR bytes. Handler names must be
 * unique across all services, because a second handler with the same name aborts registration.
 */
package org.jalrenor.access.server.rpc.common;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;

import org.jalrenor.access.server.rpc.ServiceInvoker;
import org.jalrenor.access.server.service.RpcHandler;
import org.jalrenor.access.server.service.RpcService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RpcServiceInvoker implements ServiceInvoker {

    private static final Logger log = Logger.getLogger(RpcServiceInvoker.class.getName());

    private CBORFactory cborFactory = new CBORFactory();
    /**
     * One CBOR-backed mapper both decodes requests and encodes responses.
     */
    private ObjectMapper cborMapper = new ObjectMapper(cborFactory);

    Map<String, RpcHandler> handlers;
    /**
     * With required=false and no RpcService beans, this stays null, which init checks for.
     */
    @Autowired(required = false)
    List<RpcService> rpcServiceList;

    {
        handlers = new HashMap<>();
    }

    public RpcServiceInvoker() {
        // Without this, a request carrying a field that the target class lacks would fail to
        // decode; with it, such fields are dropped.
        cborMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * Runs after field injection, so rpcServiceList is already set when the loop reads it.
     */
    @PostConstruct
    public void init() {
        if (rpcServiceList != null) {
            for (RpcService service : rpcServiceList) {
                addService(service);
            }
        }
    }

    @Override
    public byte[] invoke(InputStream cborRequest, String requestedHandler, String requestId) throws IOException {
        log.fine("In getResponse");
        RpcHandler handler = handlers.get(requestedHandler);
        // An unknown name fails here, before any bytes of the stream are read.
        if (handler == null) {
            throw new IllegalArgumentException("No service \"" + requestedHandler + "\" is registered");
        }

        Object request = getServiceRequest(handler, cborRequest);

        Object response = handler.getFunc().apply(request);

        return cborMapper.writeValueAsBytes(response);
    }

    private Object getServiceRequest(RpcHandler handler, InputStream cborRequest)
            throws IOException {
        Class<?> requestClass = handler.getRequestClass();
        // Malformed CBOR, or CBOR that does not fit requestClass, surfaces as an IOException from
        // invoke.
        return cborMapper.readValue(cborRequest, requestClass);
    }

    @Override
    public void addService(RpcService service) {
        // Handlers are added one at a time, so if a later handler is a duplicate, the earlier
        // handlers of the same service stay registered.
        for (RpcHandler handler : service.handlers()) {
            addHandler(handler);
        }
    }

    public void addHandler(RpcHandler handler) {
        String handlerName = handler.getName();
        // The first registration of a name wins, and any later one throws.
        if (!handlers.containsKey(handlerName)) {
            handlers.put(handlerName, handler);
            log.info("Added service: " + handlerName);
        } else {
            String msg = "Couldn't add service \"" + handlerName + "\" as it is already exists ";
            log.severe(msg);
            throw new IllegalStateException(msg);
        }
    }
}
