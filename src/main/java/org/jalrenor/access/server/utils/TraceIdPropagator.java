package org.jalrenor.access.server.utils;

import io.opentracing.Span;
import io.opentracing.SpanContext;
import io.opentracing.Tracer;
import io.opentracing.propagation.Format;
import io.opentracing.propagation.TextMapAdapter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Finds the trace id of a request: from the trace context its headers carry, else from a new span
 * of the tracer, else a new random id when the tracer records nothing.
 */
@Component
public class TraceIdPropagator {

    public void setupTraceId(Tracer tracer, Map<String, String> headers, String operationName,
                             Consumer<String> traceIdConsumer) throws jakarta.servlet.ServletException, IOException {
        traceIdConsumer.accept(traceId(tracer, headers, operationName));
    }

    public void setupLogTraceId(Tracer tracer, Map<String, String> headers, String operationName,
                                Consumer<String> traceIdConsumer) throws javax.servlet.ServletException, IOException {
        traceIdConsumer.accept(traceId(tracer, headers, operationName));
    }

    /**
     * The trace id part of an "uber-trace-id" header, "&lt;trace id&gt;:&lt;span id&gt;:&lt;parent id&gt;:&lt;flags&gt;".
     */
    public static String getTraceIdFromHeaderStr(String header) {
        return StringUtils.substringBefore(header, ":");
    }

    private String traceId(Tracer tracer, Map<String, String> headers, String operationName) {
        String headerTraceId = headers.get("uber-trace-id");
        if (StringUtils.isNotBlank(headerTraceId)) {
            return getTraceIdFromHeaderStr(headerTraceId);
        }
        SpanContext parent = tracer.extract(Format.Builtin.HTTP_HEADERS, new TextMapAdapter(new HashMap<>(headers)));
        Tracer.SpanBuilder builder = tracer.buildSpan(operationName);
        Span span = (parent == null ? builder : builder.asChildOf(parent)).start();
        try {
            String traceId = span.context().toTraceId();
            return StringUtils.isNotBlank(traceId) ? traceId : Long.toHexString(ThreadLocalRandom.current().nextLong());
        } finally {
            span.finish();
        }
    }
}
