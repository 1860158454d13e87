/*
 * Helpers that run a supplier, push its result to a gRPC StreamObserver and then complete the
 * call. respond sends one value, respondStream sends each element of a collection, and withRetry
 * reruns the supplier on AccessStorageException. Exceptions reach the caller without onError being
 * invoked on the observer.
 */
package org.jalrenor.access.server.rpc.service;

import io.grpc.stub.StreamObserver;

import java.util.Collection;
import java.util.function.Supplier;

import org.jalrenor.access.server.exception.AccessStorageException;
import org.slf4j.Logger;

public final class GrpcResponseUtils {

    private GrpcResponseUtils() {}

    /**
     * If the supplier throws, neither onNext nor onCompleted is called.
     */
    static <T> void respond(StreamObserver<T> responseObserver, Supplier<T> toExecute) {
        T res = toExecute.get();
        responseObserver.onNext(res);
        responseObserver.onCompleted();
    }

    static <T> void respondStream(StreamObserver<T> responseObserver, Supplier<Collection<T>> toExecute) {
        Collection<T> res = toExecute.get();
        // An empty collection completes the stream with no messages. A null collection throws
        // NullPointerException before completion.
        res.forEach(responseObserver::onNext);
        responseObserver.onCompleted();
    }

    /**
     * retries counts extra attempts: retries = 2 allows up to three runs before the last
     * AccessStorageException is rethrown. Any other exception escapes on the first run. Each retry
     * recurses once, so the stack depth grows with retries.
     */
    static <T> void withRetry(Logger log, StreamObserver<T> responseObserver, int retries, Supplier<T> toExecute) {
        try {
            T res = toExecute.get();
            responseObserver.onNext(res);
            responseObserver.onCompleted();
        } catch (AccessStorageException e) {
            if (retries < 1) {
                throw e;
            }
            log.debug("Caught exception while executing rpc request, retrying.", e);
            retries--;
            withRetry(log, responseObserver, retries, toExecute);
        }
    }
}
