/*
 * Records one audit entry per gRPC call. interceptCall fills a RequestLogEntry from the method
 * descriptor, remote address and user agent. It then wraps the call in a LoggerServerCall, which
 * starts timing when it is built. In close it stamps the status code, stops timing, adds the
 * authenticated username and writes the entry through RequestLogger before forwarding the close.
 * AUTHENTICATED_USERNAME_KEY links this class to InterceptorsUtils, which writes the name into the
 * request headers that are read here at close.
 */
package org.jalrenor.access.server.rpc.service;

import io.grpc.ForwardingServerCall;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;

import org.jalrenor.access.server.audit.RequestLogger;
import org.jalrenor.access.server.service.audit.request.RequestLogEntry;

public class LoggerInterceptor implements ServerInterceptor {

    private static final Metadata.Key<String> USER_AGENT_KEY = Metadata.Key.of("user-agent", Metadata.ASCII_STRING_MARSHALLER);

    /**
     * Package-visible so that InterceptorsUtils can write it. It is read back at close from the
     * request headers.
     */
    static final Metadata.Key<String> AUTHENTICATED_USERNAME_KEY = Metadata.Key.of("authenticated-username", Metadata.ASCII_STRING_MARSHALLER);

    public <Q, S> ServerCall.Listener<Q> interceptCall(ServerCall<Q, S> serverCall, Metadata headers, ServerCallHandler<Q, S> next) {
        // Create log entry, hook to the server call, pass to the next interceptor:
        RequestLogEntry requestLogEntry = new RequestLogEntry();
        InterceptorsUtils.RequestInfo requestInfo = InterceptorsUtils.getRequestInfo(serverCall, headers);

        populateLogEntry(requestInfo, serverCall, headers, requestLogEntry);

        // The same headers object is passed downstream and kept by LoggerServerCall, so header
        // changes made later in the chain are visible when the entry is finished.
        return next.startCall(new LoggerServerCall<>(serverCall, headers, requestLogEntry), headers);
    }

    private void populateLogEntry(InterceptorsUtils.RequestInfo requestInfo, ServerCall<?, ?> serverCall, Metadata metadata, RequestLogEntry logEntry) {
        String fullMethodName = serverCall.getMethodDescriptor().getFullMethodName();
        // Full names have the form service/method. For example, 'pkg.Users/Get' gives requestUri
        // 'pkg.Users' and path 'pkg.Users/Get'.
        String[] fullMethodNameSplit = fullMethodName.split("/");
        String callType = toShortName(serverCall.getMethodDescriptor().getType());
        boolean idempotent = serverCall.getMethodDescriptor().isIdempotent();
        boolean safe = serverCall.getMethodDescriptor().isSafe();
        // Two flag letters plus the call type. For example, a non-safe, idempotent unary method
        // gives '-IUNA', and a safe, idempotent server-streaming one gives 'SISST'.
        String combinedType = (safe ? "S" : "-") + (idempotent ? "I" : "-") + callType;

        // query and scheme are both fixed at 'grpc' and protocol at HTTP/2. Content length is -1
        // because message sizes are not measured here, and userAgent is null when the header is
        // absent.
        logEntry.method(combinedType)
                .requestUri(fullMethodNameSplit[0])
                .path(fullMethodName)
                .query("grpc")
                .scheme("grpc")
                .protocol("HTTP/2")
                .remoteAddress(requestInfo.getRemoteAddr())
                .requestContentLength(-1L)
                .userAgent(metadata.get(USER_AGENT_KEY));
    }

    private String toShortName(MethodDescriptor.MethodType type) {
        switch (type) {
            case UNARY:
                return "UNA";
            case CLIENT_STREAMING:
                return "CST";
            case SERVER_STREAMING:
                return "SST";
            case BIDI_STREAMING:
                return "BIS";
            default:
                // Reached for any type other than the four listed, such as MethodType.UNKNOWN.
                return "UNK";
        }
    }

    private static class LoggerServerCall<Q, S> extends ForwardingServerCall.SimpleForwardingServerCall<Q, S> {

        private final Metadata requestHeaders;
        private final RequestLogEntry logEntry;

        LoggerServerCall(ServerCall<Q, S> delegate,
                         Metadata requestHeaders,
                         RequestLogEntry logEntry
        ) {
            super(delegate);
            this.requestHeaders = requestHeaders;
            this.logEntry = logEntry;
            // Order is important. First mark that the request started.
            logEntry.start();
        }

        @Override
        public void close(Status status, Metadata trailers) {
            // The value is the numeric gRPC code, for example 0 for OK and 5 for NOT_FOUND.
            logEntry.status(status.getCode().value());
            // Order is important.
            // We first add the status to the log entry.
            // Then stop marks that the response has finished and calculates the processing time.
            // Follow the order between the following to the above commands.
            logEntry.stop();
            // Read at close rather than at start so that a name written into these headers during
            // the call is included. The value is null when no name was written.
            logEntry.username(requestHeaders.get(AUTHENTICATED_USERNAME_KEY));
            logEntry.responseContentLength(-1L);
            // The entry is written before the close is forwarded, so a failure in the delegate's
            // close cannot keep it from being logged.
            RequestLogger.log(logEntry);
            super.close(status, trailers);
        }
    }
}
