package org.jalrenor.access.server.rpc.service;

import com.google.protobuf.AbstractMessage;

import io.grpc.Context;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.vavr.control.Try;

import jakarta.annotation.Nonnull;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.model.mapping.event.ImportEndEvent;
import org.jalrenor.access.server.rpc.service.platformconfig.GrpcClosable;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.communication.sync.HeartbeatEvent;
import org.jalrenor.access.server.service.metrics.providers.StreamMetric;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;

/**
 * Keeps one observer list per tenant, plus per-tenant connect and cancel counters. Entities are
 * sent only to the current tenant's observers, except the keep-alive, which goes to all of them.
 */
@Slf4j
public abstract class GrpcBidiStreamManager<T, M extends AbstractMessage> implements GrpcClosable {

    private final ApplicationEventPublisher eventPublisher;
    private final T keepAliveMessage;
    private final AuthorizationService authorizationService;
    private final MultiTenantService multiTenantService;
    private final ConcurrentHashMap<String, CopyOnWriteArrayList<BidiServerStreamObserver<?, M>>> observers;

    private final ConcurrentHashMap<String, AtomicLong> connectedTotal;
    private final ConcurrentHashMap<String, AtomicLong> cancelledTotal;

    protected GrpcBidiStreamManager(ApplicationEventPublisher eventPublisher,
                                    T keepAliveMessage,
                                    AuthorizationService authorizationService,
                                    MultiTenantService multiTenantService) {
        this.eventPublisher = eventPublisher;
        this.keepAliveMessage = keepAliveMessage;
        this.authorizationService = authorizationService;
        this.multiTenantService = multiTenantService;
        this.observers = new ConcurrentHashMap<>();
        this.cancelledTotal = new ConcurrentHashMap<>();
        this.connectedTotal = new ConcurrentHashMap<>();
        // Only the metric counters are dropped when a tenant is removed. Its observer list stays
        // until cancellation, postImport or cleanUP.
        this.multiTenantService.listenToTenantRemoved("OBSERVER_METRIC", this::removeTenant);
    }

    protected void removeTenant(String tenantID) {
        connectedTotal.remove(tenantID);
        cancelledTotal.remove(tenantID);
    }

    /**
     * Registers the observer for the current tenant and adds a cancellation listener
     * that removes it once the call is cancelled.
     *
     * @param observer - server side observer; the caller needs to be service admin
     */
    public void subscribe(BidiServerStreamObserver<?, M> observer) {
        authorizationService.assertServiceAdmin();
        log.debug("Register new observer");
        // The tenant id is read three times here, so all three reads must run in the same tenant
        // context.
        observers.computeIfAbsent(multiTenantService.getTenantId(), v -> new CopyOnWriteArrayList<>()).add(observer);
        connectedTotal.computeIfAbsent(multiTenantService.getTenantId(), v -> new AtomicLong()).incrementAndGet();
        // Runnable::run runs the listener directly on the thread that cancels the call.
        Context.current().addListener(new CancellationListener(multiTenantService.getTenantId(),observer), Runnable::run);
    }

    private class CancellationListener implements Context.CancellationListener{
        private final String tenantId;
        private final BidiServerStreamObserver<?, M> observer;

        public CancellationListener(String tenantId, BidiServerStreamObserver<?, M> observer) {
            this.tenantId = tenantId;
            this.observer = observer;
        }

        @Override
        public void cancelled(Context context) {
            log.debug("Observer cancelled");
            var bidiServerStreamObservers = observers.get(tenantId);
            // If postImport or cleanUP already removed the tenant's list, the cancellation is not
            // counted.
            if (bidiServerStreamObservers != null) {
                bidiServerStreamObservers.remove(observer);
                cancelledTotal.computeIfAbsent(tenantId, v -> new AtomicLong()).incrementAndGet();
            }
        }
    }

    /**
     * Publishes the keep-alive message as an application event on each heartbeat.
     *
     * @param heartbeatEvent The heartbeat event
     */
    @EventListener(HeartbeatEvent.class)
    public void keepAlive(HeartbeatEvent heartbeatEvent) {
        log.debug("Got keepalive event, timestamp: {}", heartbeatEvent.getTimestamp());
        eventPublisher.publishEvent(keepAliveMessage);
    }

    protected boolean isKeepAlive(T entity) {
        // This is an identity check. Only the exact instance given to the constructor is
        // broadcast; an equal copy goes to the current tenant only.
        return entity == keepAliveMessage;
    }

    protected void distribute(T entity) {
        var message = map(entity);
        if (isKeepAlive(entity)) {
            // Publish keep-alive to all tenants
            log.debug("Publishing keep alive {} to all observer(s)", entity);
            // Every tenant's observers get the keep-alive; no tenant id is looked up.
            distributeToObservers(message, observers.values().stream().flatMap(Collection::stream).toList());
            return;
        }

        var tenantID = multiTenantService.getTenantId();
        log.debug("Publishing entity {} to {} tenant", entity, tenantID);
        Optional.ofNullable(observers.get(tenantID))
                .or(() -> {
                    log.debug("No observers for tenant: {}", tenantID);
                    return Optional.empty();
                })
                .ifPresent(obs -> distributeToObservers(message, obs));
    }

    /**
     * Sends the message to all the given observers and waits for all of them to complete.
     *
     * @param message   The message to send to the observers
     * @param observers The observers to send to
     */
    private void distributeToObservers(M message, List<BidiServerStreamObserver<?, M>> observers) {
        var futures = observers
                .stream()
                .map(observer -> tryOnNext(message, observer))
                .toList();
        // join() blocks until every observer acks, is released with false, or times out; a timeout
        // gives false. A failure makes join throw; Try catches it, and it is only logged.
        Try.of(() -> CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new)).join())
                .onFailure(e -> log.debug("Could not complete distributing event: {}", message, e))
                .onSuccess(unused -> log.debug("Successfully distributed message: {}", message));
    }

    protected void distribute(Collection<T> entities) {
        var tenantID = multiTenantService.getTenantId();
        log.debug("Publishing entities {} to {} tenant", entities, tenantID);
        List<M> messages = entities.stream().map(this::map).toList();
        Optional.ofNullable(observers.get(tenantID))
                .or(() -> {
                    log.debug("No observers for tenant: {}", tenantID);
                    return Optional.empty();
                })
                .ifPresent(obs -> distributeToObservers(messages, obs));
    }

    /**
     * Sends each message, in order, to all the given observers and waits for all of them to complete.
     *
     * @param messages The messages to send to the observers
     * @param observers The observers to send to
     */
    private void distributeToObservers(List<M> messages, List<BidiServerStreamObserver<?, M>> observers) {
        // The order is message-major: with 2 messages and 3 observers, all 3 get message 1 before
        // message 2, giving 6 futures. Acks are not awaited between messages.
        var futures = messages.stream()
                .flatMap(message -> observers.stream().map(observer -> tryOnNext(message, observer)))
                .toList();
        Try.of(() -> CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new)).join())
                .onFailure(e -> log.debug("Could not complete distributing events: {}", messages, e))
                .onSuccess(unused -> log.debug("Successfully distributed messages: {}", messages));
    }

    public abstract void eventListener(T entity);

    protected abstract M map(T entity);

    /**
     * Send the message to the observer. If it fails, the observer is removed and notified about the error.
     *
     * @param message  The message to send
     * @param observer The observer to send the message to
     * @return A future that will be completed when the message is acknowledged or has failed
     */
    private CompletableFuture<Boolean> tryOnNext(M message, BidiServerStreamObserver<?, M> observer) {
        // Any send failure first removes the observer from every tenant's list, even when the
        // status is CANCELLED. CANCELLED yields a false future. Other failures send INTERNAL to
        // the client, and if that also fails, get() rethrows to the caller.
        return Try.of(() -> synchronizedOnNext(message, observer))
                .onFailure(t -> observers.forEach((tenantId, obs) -> obs.remove(observer)))
                .recoverWith(StatusRuntimeException.class, this::recoverCancelledSubscription)
                .recoverWith(Exception.class, e -> notifyError(observer, e))
                .onFailure(t -> log.error("failed to notify {} client about error: ", observer, t))
                .get();
    }

    /**
     * Send the message to the observer, serializing sends per observer.
     * @param message The message to send
     * @param observer The observer to send the message to
     * @return A future that will be completed when the message is acknowledged or has failed
     */
    private CompletableFuture<Boolean> synchronizedOnNext(M message, BidiServerStreamObserver<?, M> observer) {
        // Locking on the observer keeps concurrent distribute calls from interleaving onNext on
        // one gRPC stream. It also keeps future registration and send together.
        synchronized (observer) {
            return observer.sendMessage(message);
        }
    }

    @Nonnull
    private Try<CompletableFuture<Boolean>> notifyError(BidiServerStreamObserver<?, M> observer, Exception e) {
        // The description is the original message with "failed to send message" appended, and the
        // cause is attached.
        return Try.of(() -> observer.notifyError(Status.INTERNAL.withDescription(e.getMessage()).augmentDescription
                ("failed to send message").withCause(e).asRuntimeException()));
    }

    private void tryOnComplete(BidiServerStreamObserver<?, M> observer) {
        Try.run(observer::onCompleted)
                .recoverWith(StatusRuntimeException.class, this::recoverCancelledSubscriptionVoid)
                .onFailure(e -> log.warn("Exception thrown while trying onCompleted: ", e));
    }

    @Nonnull
    private Try<? extends CompletableFuture<Boolean>> recoverCancelledSubscription(StatusRuntimeException e) {
        // CANCELLED means the client is already gone. It is treated as not acknowledged rather
        // than as a failure.
        return Status.CANCELLED.getCode().equals(e.getStatus().getCode()) ? Try.success(CompletableFuture.completedFuture(false)) : Try.failure(e);
    }

    private Try<? extends Void> recoverCancelledSubscriptionVoid(StatusRuntimeException e) {
        return Status.CANCELLED.getCode().equals(e.getStatus().getCode()) ? Try.success(null) : Try.failure(e);
    }

    /**
     * Only the current tenant's observers are removed and completed. Their later cancellations are
     * not counted.
     */
    @EventListener(ImportEndEvent.class)
    public void postImport() {
        log.debug("Got post import event");
        // Remove the current tenant's observers and complete their streams
        Optional.ofNullable(observers.remove(multiTenantService.getTenantId()))
                .ifPresent(obs -> obs.forEach(this::tryOnComplete));
    }

    public Map<String, StreamMetric> getMetrics(){
        Map<String, StreamMetric> connectedObserversMap = new HashMap<>();
        // Only tenants that still have an observer list are reported. A missing counter reads as
        // 0.
        observers.forEach((tenantId, value) ->
            connectedObserversMap.put(tenantId, new StreamMetric(value.size(),
                    connectedTotal.get(tenantId) != null ? connectedTotal.get(tenantId).get() : 0L,
                    cancelledTotal.get(tenantId) != null ? cancelledTotal.get(tenantId).get() : 0L)));
        return connectedObserversMap;
    }

    /**
     * Close all registered observers and reset the metrics.
     */
    @Override
    public void cleanUP() {
        log.debug("Closing all observers");
        // The snapshot is taken and the map cleared before completing, so observers subscribing
        // meanwhile go into the fresh map and are not closed.
        Map<String, CopyOnWriteArrayList<BidiServerStreamObserver<?, M>>> observersSnapshot = new HashMap<>(observers);
        observers.clear();
        observersSnapshot.values().stream().flatMap(Collection::stream).forEach(this::tryOnComplete);
        connectedTotal.clear();
        cancelledTotal.clear();

    }
}
