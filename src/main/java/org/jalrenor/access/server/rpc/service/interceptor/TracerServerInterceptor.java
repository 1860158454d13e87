package org.jalrenor.access.server.rpc.service.interceptor;

import io.grpc.Context;
import io.grpc.Contexts;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.opentracing.Tracer;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.CloseableThreadContext;
import org.jalrenor.access.server.rpc.service.WrappingSimpleForwardingCallListener;
import org.jalrenor.access.server.utils.TraceIdPropagator;

/**
 * Extracts the traceId from the metadata headers of the call, or sets up a new one if it does not exist,
 * and stores it in the logging thread context.
 */
@Slf4j
public class TracerServerInterceptor implements ServerInterceptor {

    public static final String ACCESS = "access";

    private final Tracer tracer;
    private final TraceIdPropagator traceIdPropagator;

    public TracerServerInterceptor(Tracer tracer, TraceIdPropagator traceIdPropagator) {
        this.tracer = tracer;
        this.traceIdPropagator = traceIdPropagator;
    }

    @Override
    public <Q, S> ServerCall.Listener<Q> interceptCall(
            ServerCall<Q, S> serverCall,
            Metadata metadataHeaders,
            ServerCallHandler<Q, S> next) {
        // A mutable holder, because the propagator hands the trace id back through a callback.
        StringBuilder traceIdContainer = new StringBuilder();
        String traceIdHeader = metadataHeaders.get(Metadata.Key.of("uber-trace-id", Metadata.ASCII_STRING_MARSHALLER));
        // A non-blank incoming header wins. Otherwise the propagator derives a trace id from all
        // request headers.
        if(StringUtils.isNotBlank(traceIdHeader)) {
            traceIdContainer.append(traceIdHeader);
        } else {
            Map<String, String> headers = getHeadersMap(metadataHeaders);
            try {
                traceIdPropagator.setupTraceId(tracer, headers, ACCESS, traceIdContainer::append);
            } catch (ServletException | IOException e) {
                // interceptCall cannot throw checked exceptions, so they are wrapped.
                throw new RuntimeException(e);
            }
        }

        // The key is set only while startCall runs and is removed once it returns. Later listener
        // events set it again through ContextServerCallListener.
        try(CloseableThreadContext.Instance ignored = CloseableThreadContext.put("uber-trace-id", traceIdContainer.toString())) {
            return Contexts.interceptCall(
                    Context.current(),
                    serverCall,
                    metadataHeaders,
                    (call, headers) -> new ContextServerCallListener<>(next.startCall(call, headers), traceIdContainer.toString())
            );
        }

    }

    private Map<String, String> getHeadersMap(Metadata metadataHeaders) {
        // keys() yields distinct names, so toMap never sees a duplicate key. A header sent several
        // times contributes only the single value Metadata.get returns.
        return metadataHeaders.keys()
                .stream()
                // Convert the header key and value to a map entry.
                .map(k -> new AbstractMap.SimpleEntry<String, String>(k, getMetadataValue(metadataHeaders, k)))
                // Filter out header entries with null values.
                .filter(e -> e.getValue() != null)
                // Collect the entries into a map with header keys as map keys and header values as map values.
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    private String getMetadataValue(Metadata metadata, String key) {
        // Names ending in "-bin" must be read with the binary marshaller and are decoded as UTF-8.
        // A missing or zero-length binary value yields null, which drops the header from the map.
        if (key.endsWith(Metadata.BINARY_HEADER_SUFFIX)) {
            byte[] binaryBytes = metadata.get(Metadata.Key.of(key, Metadata.BINARY_BYTE_MARSHALLER));
            if (binaryBytes != null && binaryBytes.length > 0) {
                return new String(binaryBytes, StandardCharsets.UTF_8);
            }
        } else {
            return metadata.get(Metadata.Key.of(key, Metadata.ASCII_STRING_MARSHALLER));
        }
        return null;
    }

    /**
     * Stores the "traceId" to the MDC, which is then used by the logger to print the traceId.
     */
    private class ContextServerCallListener<Q> extends WrappingSimpleForwardingCallListener<Q>{

        private final String traceId;

        ContextServerCallListener(ServerCall.Listener<Q> delegate, String traceId) {
            super(delegate);
            this.traceId = traceId;
        }

        @Override
        protected void wrap(Runnable r) {
            try(CloseableThreadContext.Instance ignored = CloseableThreadContext.put("uber-trace-id", traceId)) {
                r.run();
            }
        }
    }
}
