package org.jalrenor.access.server.rpc.service.interceptor;

import io.grpc.Context;
import io.grpc.ForwardingServerCall;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;

import org.jalrenor.access.server.audit.RequestLogger;
import org.jalrenor.access.server.rpc.service.utils.GrpcServerUtils;
import org.jalrenor.access.server.service.audit.request.RequestLogEntry;

/**
 * Intercepts the incoming call and replaces the actual SERVER-CALL with one that adds the request logging logic.
 */
public class LoggerInterceptor implements ServerInterceptor {
    @Override
    public <Q, S> ServerCall.Listener<Q> interceptCall(ServerCall<Q, S> serverCall, Metadata metadata, ServerCallHandler<Q, S> next) {
        RequestLogEntry requestLogEntry = new RequestLogEntry();
        GrpcServerUtils.populateLogEntry(GrpcServerUtils.getRequestInfo(serverCall, metadata), serverCall, metadata, requestLogEntry);
        // The entry is filled from the request before the call starts. Timing starts in the
        // LoggerServerCall constructor.
        return next.startCall(new LoggerServerCall<>(serverCall, metadata, requestLogEntry), metadata);
    }

    /**
     * The SERVER-CALL intercepted, which writes the request log entry when the call is closed or cancelled.
     */
    private static class LoggerServerCall<Q, S> extends ForwardingServerCall.SimpleForwardingServerCall<Q, S> {

        private final Metadata requestHeaders;
        private final RequestLogEntry logEntry;

        LoggerServerCall(ServerCall<Q, S> delegate, Metadata requestHeaders, RequestLogEntry logEntry) {
            super(delegate);
            this.requestHeaders = requestHeaders;
            this.logEntry = logEntry;
            this.logEntry.start();
            var cancellationListener = new LogCancellationListener();
            // Runnable::run invokes the listener on whichever thread cancels the context, at once
            // when it is already cancelled. That can race with close, which is why terminateLog is
            // synchronized.
            Context.current().addListener(cancellationListener, Runnable::run);
        }

        /**
         * Listens to the cancellation of the GRPC client call and logs the termination
         * with the cancelled status.
         */
        private class LogCancellationListener implements Context.CancellationListener {

            @Override
            public void cancelled(Context context) {
                terminateLog(Status.CANCELLED.getCode().value());
            }
        }

        /**
         * Captures the status code and logs the request before super.close() is executed.
         *
         * @param status details the status code.
         * @param trailers the trailers of the call.
         */
        @Override
        public void close(Status status, Metadata trailers) {
            terminateLog(status.getCode().value());
            super.close(status, trailers);
        }

        /**
         * Close and cancellation can both fire for one call. Only the first to arrive writes the
         * entry; a non-null duration means it was already written.
         */
        private synchronized void terminateLog(int code) {
            if (logEntry.getDuration() != null) {
                // already logged
                return;
            }
            logEntry.stop();
            logEntry.status(code);
            // Null unless an earlier step stored the authenticated username in these same request
            // headers.
            logEntry.username(requestHeaders.get(GrpcServerUtils.AUTHENTICATED_USERNAME_KEY));
            logEntry.responseContentLength(-1);
            RequestLogger.log(logEntry);
        }

    }

}
