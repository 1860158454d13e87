package org.jalrenor.access.server.rpc.service;

import com.google.protobuf.AbstractMessage;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.StreamObserver;
import io.vavr.control.Try;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import javax.annotation.Nonnull;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.model.mapping.event.ImportEndEvent;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.communication.sync.HeartbeatEvent;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;

/**
 * One-way counterpart of GrpcBidiStreamManager: messages are sent without acknowledgements or
 * waiting.
 */
@Slf4j
public abstract class GrpcServerStreamManager<T, M extends AbstractMessage> {
    private final ApplicationEventPublisher eventPublisher;
    private final T keepAliveMessage;
    private final AuthorizationService authorizationService;
    private CopyOnWriteArrayList<StreamObserver<M>> observers;

    protected GrpcServerStreamManager(
            ApplicationEventPublisher eventPublisher, T keepAliveMessage, AuthorizationService authorizationService) {
        observers = new CopyOnWriteArrayList<>();
        this.eventPublisher = eventPublisher;
        this.keepAliveMessage = keepAliveMessage;
        this.authorizationService = authorizationService;
    }

    public void subscribe(StreamObserver<M> observer) {
        authorizationService.assertServiceAdmin();
        log.debug("Register new observer");
        observers.add(observer);
    }

    @EventListener(HeartbeatEvent.class)
    public void keepAlive(HeartbeatEvent heartbeatEvent) {
        log.debug("Got keepalive event, timestamp: {}", heartbeatEvent.getTimestamp());
        eventPublisher.publishEvent(keepAliveMessage);
    }

    public abstract void eventListener(T entity);

    protected void distribute(T entity) {
        log.debug("Publishing entity {} to {} observer(s)", entity, observers.size());
        M message = map(entity);
        // Each send is independent; a failing observer is dropped and does not stop delivery to
        // the rest.
        observers.forEach(observer -> tryOnNext(message, observer));
    }

    protected abstract M map(T entity);

    private void tryOnNext(M message, StreamObserver<M> observer) {
        // Any failure unsubscribes the observer. A CANCELLED status counts as success. Other
        // errors, including non-cancelled status errors, are reported to the client as INTERNAL.
        Try.run(() -> synchronizedOnNext(message, observer))
                .onFailure(t -> observers.remove(observer))
                .recoverWith(StatusRuntimeException.class, recoverCancelledSubscription())
                .recoverWith(Exception.class, e -> notifyError(observer, e))
                .onFailure(t -> log.error("failed to notify {} client about error: ", observer, t));
    }

    private void synchronizedOnNext(M message, StreamObserver<M> observer) {
        // Serializes concurrent onNext calls, since a gRPC StreamObserver must not be called from
        // several threads at once.
        synchronized (observer) {
            observer.onNext(message);
        }
    }

    @Nonnull
    private Try<Void> notifyError(StreamObserver<M> observer, Exception e) {
        return Try.run(() -> observer.onError(Status.INTERNAL
                .withDescription(e.getMessage())
                .augmentDescription("failed to send message")
                .withCause(e)
                .asRuntimeException()));
    }

    private void tryOnComplete(StreamObserver<M> observer) {
        Try.run(observer::onCompleted)
                .recoverWith(StatusRuntimeException.class, recoverCancelledSubscription())
                .onFailure(e -> log.warn("Exception thrown during post import event: ", e));
    }

    @Nonnull
    private Function<StatusRuntimeException, Try<? extends Void>> recoverCancelledSubscription() {
        return e -> Status.CANCELLED.getCode().equals(e.getStatus().getCode())
                ? Try.success(null)
                : Try.failure(e);
    }

    @EventListener(ImportEndEvent.class)
    public void postImport() {
        // Swap before completing, so subscribers arriving during completion land in the new list
        // and are kept.
        List<StreamObserver<M>> old = observers;
        observers = new CopyOnWriteArrayList<>();
        old.forEach(this::tryOnComplete);
    }
}
