/*
 * Runs an RPC handler's work and turns the outcome into calls on a gRPC StreamObserver: either a
 * value (or each element of a collection) followed by onCompleted, or onError. respond,
 * respondStream and withRetry share that shape, and each sends any caught exception to onError.
 * onError picks a gRPC Status by exception type and hands it to reportError. reportError builds
 * the StatusRuntimeException sent to the client, copying the exception message into the trailers
 * and, when the status has no description, into the description as well.
 */
package org.jalrenor.access.server.rpc.service;

import io.grpc.Metadata;
import io.grpc.Status;
import io.grpc.StatusException;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.StreamObserver;

import java.util.Collection;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.exception.AccessStorageException;
import org.jalrenor.access.server.exception.AlreadyExistsException;
import org.jalrenor.access.server.exception.BadRequestException;
import org.jalrenor.access.server.exception.ForbiddenException;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.exception.PasswordExpiredException;
import org.jalrenor.access.server.exception.ResourceExhaustedException;
import org.jalrenor.access.server.exception.ServerVerificationFailedException;
import org.jalrenor.access.server.exception.TokenExpiredException;
import org.jalrenor.access.server.exception.TokenNotRevocableException;
import org.jalrenor.access.server.exception.UnauthorizedException;
import org.jalrenor.access.server.exception.UserDisabledException;
import org.jalrenor.access.server.exception.UserLockedException;
import org.jalrenor.access.server.rpc.common.Configuration;
import org.jalrenor.access.server.service.platformconfig.OutdatedConfigurationException;
import org.slf4j.Logger;

public final class ErrorUtils {

    private ErrorUtils() {
    }

    /**
     * Runs toExecute and sends its result as the single response. An exception thrown by the
     * observer's own onNext or onCompleted is also caught and reported through onError.
     */
    static <T> void respond(Logger log, String context, StreamObserver<T> responseObserver, Callable<T> toExecute) {
        try {
            T res = toExecute.call();
            responseObserver.onNext(res);
            responseObserver.onCompleted();
        } catch (Exception e) {
            onError(e, context, log, responseObserver);
        }
    }

    static <T> void respondStream(Logger log, String context, StreamObserver<T> responseObserver, Callable<Collection<T>> toExecute) {
        try {
            // The whole collection is built before anything is sent, so a failure inside toExecute
            // gives onError with no elements sent. A failure while sending can come after elements
            // have already been delivered.
            Collection<T> res = toExecute.call();
            // An empty collection sends only onCompleted.
            res.forEach(responseObserver::onNext);
            responseObserver.onCompleted();
        } catch (Exception e) {
            onError(e, context, log, responseObserver);
        }
    }

    /**
     * Fed with a Callable, execute a lambda and call onNext with the returned value of the lambda. If exception is caught, handle the exception.
     * If error is caught then:
     * <ul>
     * <li>if retries is not 0 and error is an AccessStorageException then lower retries by 1 and call this function recursively </li>
     * <li>else call onError with the exception (which translates to RPC error)</li>
     * </ul>
     */
    static <T> void withRetry(Logger log, String context, StreamObserver<T> responseObserver, int retries, Callable<T> toExecute) {
        // Only AccessStorageException is retried, and each retry is a recursive call with retries
        // one lower. For example, retries = 2 allows up to three attempts, and the third failure
        // goes to onError. Zero or negative retries means a single attempt, and other exceptions
        // are reported at once.
        try {
            T res = toExecute.call();
            responseObserver.onNext(res);
            responseObserver.onCompleted();
        } catch (AccessStorageException e) {
            if (retries >= 1) {
                log.debug("Caught exception while executing rpc request, retrying.", e);
                retries--;
                // toExecute runs again from the start, so any work it did before the storage
                // failure is repeated. The stack depth grows with the number of retries.
                withRetry(log, context, responseObserver, retries, toExecute);
            } else {
                onError(e, context, log, responseObserver);
            }
        } catch (Exception e) {
            onError(e, context, log, responseObserver);
        }
    }

    /**
     * Get a throwable and fill the StatusRuntimeException properly.
     *
     * @param e          - The thrown error.
     * @param context    - The error context.
     * @param log        - The logger to use.
     * @param <T>        - The type to respond with if no error is thrown.
     */
    static <T> void onError(Throwable e, String context, Logger log, StreamObserver<T> responseObserver) {
        // If the error is already a StatusRuntimeException or StatusException, use its status directly:
        if (e instanceof StatusRuntimeException) {
            reportError(log, responseObserver, ((StatusRuntimeException) e).getStatus(), e);
        } else if (e instanceof StatusException) {
            reportError(log, responseObserver, ((StatusException) e).getStatus(), e);
        }
        // Otherwise, convert the HTTP errors to equivalent gRPC statuses:
        else if (e instanceof AlreadyExistsException) {
            // The first matching branch wins, so if one listed exception type extends another, its
            // place in this chain decides its status.
            reportError(log, responseObserver, Status.ALREADY_EXISTS, e);
        } else if (e instanceof BadRequestException) {
            reportError(log, responseObserver, Status.INVALID_ARGUMENT, e);
        } else if (e instanceof ForbiddenException) {
            reportError(log, responseObserver, Status.PERMISSION_DENIED, e);
        } else if (e instanceof IllegalArgumentException) {
            // This also covers JDK subclasses such as NumberFormatException, which map to
            // INVALID_ARGUMENT as well.
            reportError(log, responseObserver, Status.INVALID_ARGUMENT, e);
        } else if (e instanceof OutdatedConfigurationException) {
            reportError(log, responseObserver, Status.INVALID_ARGUMENT, e);
        } else if (e instanceof NotFoundException) {
            reportError(log, responseObserver, Status.NOT_FOUND, e);
        } else if (e instanceof PasswordExpiredException) {
            reportError(log, responseObserver, Status.PERMISSION_DENIED, e);
        } else if (e instanceof ServerVerificationFailedException) {
            reportError(log, responseObserver, Status.INVALID_ARGUMENT, e);
        } else if (e instanceof TokenExpiredException) {
            reportError(log, responseObserver, Status.INVALID_ARGUMENT, e);
        } else if (e instanceof TokenNotRevocableException) {
            reportError(log, responseObserver, Status.INVALID_ARGUMENT, e);
        } else if (e instanceof UnauthorizedException) {
            reportError(log, responseObserver, Status.UNAUTHENTICATED, e);
        } else if (e instanceof ResourceExhaustedException) {
            reportError(log, responseObserver, Status.RESOURCE_EXHAUSTED, e);
        } else if (e instanceof UserLockedException) {
            // A locked user is reported as RESOURCE_EXHAUSTED, the same code as
            // ResourceExhaustedException, not PERMISSION_DENIED.
            reportError(log, responseObserver, Status.RESOURCE_EXHAUSTED, e);
        } else if (e instanceof UserDisabledException) {
            reportError(log, responseObserver, Status.PERMISSION_DENIED, e);
        } else {
            // Only unmapped exceptions are logged at error level with the context. Mapped ones are
            // logged only at trace level inside reportError.
            log.error("Internal error while processing {}", context, e);
            reportError(log, responseObserver, Status.INTERNAL, e);
        }
    }

    private static <T> void reportError(Logger log, StreamObserver<T> responseObserver, Status status, Throwable e) {
        if (log.isTraceEnabled()) {
            // Logs the exception class name together with its stack trace.
            log.trace(e.getClass().toString(), e);
        }
        Metadata metadata = new Metadata();
        // Metadata rejects null values
        if (e.getMessage() != null) {
            metadata.put(Configuration.ERROR_MESSAGE_KEY, e.getMessage());
        }
        // Status constants such as Status.NOT_FOUND carry no description, so the exception message
        // is copied in. A status taken from a StatusRuntimeException keeps its own description.
        // Status is immutable, so the reassigned copy is the one that gets sent.
        if (StringUtils.isEmpty(status.getDescription())) {
            status = status.withDescription(e.getMessage());
        }
        // The metadata travels with the exception as trailers, so the client also gets the message
        // under ERROR_MESSAGE_KEY.
        responseObserver.onError(new StatusRuntimeException(status, metadata));
    }
}
