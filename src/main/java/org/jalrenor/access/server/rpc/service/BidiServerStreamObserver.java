package org.jalrenor.access.server.rpc.service;

import com.google.protobuf.AbstractMessage;

import io.grpc.StatusRuntimeException;
import io.grpc.stub.StreamObserver;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.rpc.service.exception.mapper.GrpcExceptionMapperResolver;

/**
 * A bidi stream observer that tracks acks from the client.
 * Each outgoing message that carries an identifier gets a future that is completed with {@code true}
 * when the client sends back a message with the same identifier.
 * If no ack arrives within the timeout, the future completes with {@code false} and the stream is closed with an error.
 *
 * @param <T> - Incoming message type
 * @param <S> - Outgoing message type
 */
@Slf4j
public class BidiServerStreamObserver<T extends AbstractMessage, S extends AbstractMessage> implements StreamObserver<T> {

    private final StreamObserver<S> responseObserver;
    private final ConcurrentHashMap<String, CompletableFuture<Boolean>> messageIdFutures;
    private final Function<T, String> ackMessageIdGetter;
    private final Function<S, String> updateMessageIdGetter;
    private final long timeoutMillis;
    private final GrpcExceptionMapperResolver exceptionMapperResolver;

    public BidiServerStreamObserver(StreamObserver<S> responseObserver,
                                    GrpcExceptionMapperResolver exceptionMapperResolver,
                                    Function<T, String> ackMessageIdGetter,
                                    Function<S, String> updateMessageIdGetter,
                                    long timeoutMillis) {
        this.responseObserver = responseObserver;
        this.messageIdFutures = new ConcurrentHashMap<>();
        this.ackMessageIdGetter = ackMessageIdGetter;
        this.updateMessageIdGetter = updateMessageIdGetter;
        this.timeoutMillis = timeoutMillis;
        this.exceptionMapperResolver = exceptionMapperResolver;
    }

    @Override
    public void onNext(T value) {
        log.debug("Got message: {}", value);
        // A null message or an id with no pending future does nothing. remove() lets only the
        // first ack for an id complete its future, so a repeated ack is ignored.
        Optional.ofNullable(value)
                .map(ackMessageIdGetter)
                .map(messageIdFutures::remove)
                .ifPresent(future -> future.complete(true));
    }

    @Override
    public void onError(Throwable t) {
        log.debug("Got error from client: ", t);
        // Pending futures are released with false before the error is sent on, so callers waiting
        // on them do not hang.
        clearFutures();
        StatusRuntimeException statusRuntimeException = exceptionMapperResolver.mapException(t);
        responseObserver.onError(statusRuntimeException);
    }

    public CompletableFuture<Boolean> sendMessage(S messageToClient) {
        log.debug("Sending message `{}`", messageToClient);
        String uuid = updateMessageIdGetter.apply(messageToClient);
        // A message with no id is not tracked. It is sent straight away and counts as
        // acknowledged.
        if (StringUtils.isBlank(uuid)) {
            responseObserver.onNext(messageToClient);
            return CompletableFuture.completedFuture(true);
        }
        var future = new CompletableFuture<Boolean>();
        // The timeout runs on a copy, so that its handler completes the tracked future with false.
        // The copy fails only on the timeout; an ack or clearFutures completes it normally, so the
        // stream stays open.
        future.copy().orTimeout(timeoutMillis, TimeUnit.MILLISECONDS).exceptionally(throwable -> {
            Optional.ofNullable(messageIdFutures.remove(uuid)).ifPresent(f -> f.complete(false));
            StatusRuntimeException statusRuntimeException = exceptionMapperResolver.mapException(throwable);
            responseObserver.onError(statusRuntimeException);
            log.debug("Did not get any ack (uuid: `{}`); closing stream...", uuid);
            return false;
        });
        // The future is registered before the send so that an ack arriving right after onNext
        // still finds it.
        messageIdFutures.put(uuid, future);
        responseObserver.onNext(messageToClient);
        return future;
    }

    @Override
    public void onCompleted() {
        clearFutures();
        responseObserver.onCompleted();
    }

    private void clearFutures() {
        // complete() does nothing on futures that are already done. Only the ones still waiting
        // get false.
        messageIdFutures.values().forEach(f -> f.complete(false));
        messageIdFutures.clear();
    }

    /**
     * Sends the error to the client and completes all pending ack futures with {@code false}.
     *
     * @param e - exception to send to the client
     * @return an already completed future with {@code false}
     */
    public CompletableFuture<Boolean> notifyError(StatusRuntimeException e) {
        // The error goes to the client first, then pending acks are released with false.
        this.responseObserver.onError(e);
        clearFutures();
        return CompletableFuture.completedFuture(false);
    }
}
