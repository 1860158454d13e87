/*
 * Gives every gRPC call a trace id and puts it in the Log4j thread context while the call's
 * listener callbacks run. When the 'uber-trace-id' header is present and non-blank, it supplies
 * the id directly. Otherwise the text headers go to TraceIdPropagator, which passes the id back
 * through a callback. The id is captured once in interceptCall and carried by
 * ContextServerCallHandler into each ContextServerCallListener, whose wrap runs a callback with
 * the id in place.
 */
package org.jalrenor.access.server.rpc.service;

import io.grpc.Context;
import io.grpc.Contexts;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.opentracing.Tracer;

import java.io.IOException;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.ServletException;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.CloseableThreadContext;
import org.jalrenor.access.server.utils.TraceIdPropagator;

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
    public <Q, S> ServerCall.Listener<Q> interceptCall(ServerCall<Q, S> call, Metadata metadataHeaders, ServerCallHandler<Q, S> next) {
        // A StringBuilder is used so that the method reference passed to the propagator can append
        // the id. If nothing is appended, the id is an empty string.
        StringBuilder traceIdContainer = new StringBuilder();
        String traceIdHeader = metadataHeaders.get(Metadata.Key.of("uber-trace-id", Metadata.ASCII_STRING_MARSHALLER));
        if (StringUtils.isNotBlank(traceIdHeader)) {
            traceIdHeader = TraceIdPropagator.getTraceIdFromHeaderStr(traceIdHeader);
            traceIdContainer.append(traceIdHeader);
        } else {
            Map<String, String> headers = getHeadersMap(metadataHeaders);
            try {
                // ACCESS names this service to the propagator. Its checked servlet and IO
                // exceptions are rethrown unchecked, which makes interceptCall fail.
                traceIdPropagator.setupLogTraceId(tracer, headers, ACCESS, traceIdContainer::append);
            } catch (ServletException | IOException e) {
                throw new RuntimeException(e);
            }
        }

        // Contexts.interceptCall runs the listener callbacks with the given context attached. Here
        // that is the current context unchanged, and the trace id travels through the handler
        // instead.
        return Contexts.interceptCall(
                Context.current(),
                call,
                metadataHeaders,
                new ContextServerCallHandler<>(next, traceIdContainer.toString())
        );
    }

    /**
     * Keys come from a set, so toMap sees no duplicate keys. For a repeated header, get returns
     * the last value added. Binary headers are left out: they cannot be read as text.
     */
    private Map<String, String> getHeadersMap(Metadata metadataHeaders) {
        return metadataHeaders.keys().stream()
                .filter(k -> !k.endsWith(Metadata.BINARY_HEADER_SUFFIX))
                .collect(Collectors.toMap(k -> k, k -> metadataHeaders.get(Metadata.Key.of(k, Metadata.ASCII_STRING_MARSHALLER))));
    }

    private class ContextServerCallHandler<Q, S> implements ServerCallHandler<Q, S> {

        private final String traceId;
        private ServerCallHandler<Q, S> next;

        ContextServerCallHandler(ServerCallHandler<Q, S> next, String traceId) {
            this.traceId = traceId;
            this.next = next;
        }

        @Override
        public ServerCall.Listener<Q> startCall(ServerCall<Q, S> call, Metadata headers) {
            // The delegate is started first, outside any wrap, so the trace id is not yet in the
            // thread context while the downstream startCall runs.
            return new ContextServerCallListener<>(
                    next.startCall(call, headers),
                    traceId
            );
        }

    }

    private class ContextServerCallListener<Q> extends WrappingSimpleForwardingCallListener {

        private final String traceId;

        ContextServerCallListener(ServerCall.Listener<Q> delegate, String traceId) {
            super(delegate);
            this.traceId = traceId;
        }

        @Override
        protected void wrap(Runnable r) {
            // Closing the instance removes the key or restores its earlier value, so the id does
            // not carry over to later work on a reused thread.
            try (CloseableThreadContext.Instance ctc = CloseableThreadContext.put("uber-trace-id", traceId)) {
                // run with the trace id put in the thread context
                r.run();
            }

        }

    }

}
