/*
 * Keeps server-streaming gRPC observers grouped by tenant and pushes mapped entities to them.
 * Subclasses receive entities in eventListener, turn them into messages with map, and send them
 * through distribute. subscribe registers an observer and counts it, and a cancellation listener
 * on the call's context removes it. Heartbeat events republish the keep-alive instance as a Spring
 * application event, postImport completes and drops the current tenant's observers, and getMetrics
 * reports per-tenant counts. The observer lists and counters are concurrent structures, and sends
 * to a single observer are serialized.
 */
package org.jalrenor.access.server.rpc.service;

import com.google.protobuf.AbstractMessage;

import io.grpc.Context;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.StreamObserver;
import io.vavr.control.Try;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import javax.annotation.Nonnull;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.model.mapping.event.ImportEndEvent;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.communication.sync.HeartbeatEvent;
import org.jalrenor.access.server.service.metrics.providers.StreamMetric;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;

/**
 * One-way counterpart of GrpcBidiStreamManager: messages are sent without acknowledgements or
 * waiting. Observers are kept per tenant; a manager built without a MultiTenantService keeps them
 * all under the default tenant.
 */
@Slf4j
public abstract class GrpcServerStreamManager<T, M extends AbstractMessage> {
    private final ApplicationEventPublisher eventPublisher;
    private final T keepAliveMessage;
    private final AuthorizationService authorizationService;
    private final MultiTenantService multiTenantService;
    /**
     * CopyOnWriteArrayList lets distribute iterate while subscribe, cancellation or a failed send
     * change a tenant's list.
     */
    private final ConcurrentHashMap<String, CopyOnWriteArrayList<StreamObserver<M>>> observers;

    /**
     * connectedTotal counts every subscription per tenant. cancelledTotal counts only observers
     * removed by a cancellation listener. Neither changes when postImport or a failed send drops
     * observers.
     */
    private final ConcurrentHashMap<String, AtomicLong> connectedTotal;
    private final ConcurrentHashMap<String, AtomicLong> cancelledTotal;

    protected GrpcServerStreamManager(
            ApplicationEventPublisher eventPublisher, T keepAliveMessage, AuthorizationService authorizationService) {
        this(eventPublisher, keepAliveMessage, authorizationService, null);
    }

    protected GrpcServerStreamManager(ApplicationEventPublisher eventPublisher,
                                      T keepAliveMessage,
                                      AuthorizationService authorizationService,
                                      MultiTenantService multiTenantService) {
        this.eventPublisher = eventPublisher;
        this.keepAliveMessage = keepAliveMessage;
        this.authorizationService = authorizationService;
        this.multiTenantService = multiTenantService;
        this.observers = new ConcurrentHashMap<>();
        this.connectedTotal = new ConcurrentHashMap<>();
        this.cancelledTotal = new ConcurrentHashMap<>();
        if (multiTenantService != null) {
            // On tenant removal only the counters are cleared, under the "OBSERVER_METRIC"
            // listener name.
            multiTenantService.listenToTenantRemoved("OBSERVER_METRIC", this::removeTenant);
        }
    }

    protected void removeTenant(String tenantId) {
        connectedTotal.remove(tenantId);
        cancelledTotal.remove(tenantId);
    }

    /**
     * With no MultiTenantService, every call falls under DEFAULT_TENANT_ID, so all observers share
     * one list.
     */
    private String tenantId() {
        return multiTenantService == null ? MultiTenantService.DEFAULT_TENANT_ID : multiTenantService.getTenantId();
    }

    /**
     * Registers the observer for the current tenant; it is dropped again when its call is
     * cancelled.
     */
    public void subscribe(StreamObserver<M> observer) {
        // Runs before anything is registered, so if the check throws, no observer or count is
        // added.
        authorizationService.assertServiceAdmin();
        log.debug("Register new observer");
        // The tenant is captured once, so the cancellation listener removes the observer from the
        // same tenant's list even though it runs later.
        String tenantId = tenantId();
        observers.computeIfAbsent(tenantId, v -> new CopyOnWriteArrayList<>()).add(observer);
        connectedTotal.computeIfAbsent(tenantId, v -> new AtomicLong()).incrementAndGet();
        // The listener fires when the call's Context is cancelled and runs on the cancelling
        // thread, because of Runnable::run. The counter rises only if the remove succeeds, so an
        // observer already dropped by postImport or a failed send is not counted as cancelled.
        Context.current().addListener(context -> {
            log.debug("Observer cancelled");
            var tenantObservers = observers.get(tenantId);
            if (tenantObservers != null && tenantObservers.remove(observer)) {
                cancelledTotal.computeIfAbsent(tenantId, v -> new AtomicLong()).incrementAndGet();
            }
        }, Runnable::run);
    }

    @EventListener(HeartbeatEvent.class)
    public void keepAlive(HeartbeatEvent heartbeatEvent) {
        log.debug("Got keepalive event, timestamp: {}", heartbeatEvent.getTimestamp());
        eventPublisher.publishEvent(keepAliveMessage);
    }

    public abstract void eventListener(T entity);

    /**
     * Identity check: only the instance given to the constructor is the keep-alive.
     */
    protected boolean isKeepAlive(T entity) {
        return entity == keepAliveMessage;
    }

    /**
     * The keep-alive goes to the observers of every tenant, anything else to the current tenant's.
     */
    protected void distribute(T entity) {
        M message = map(entity);
        // The keep-alive target list is a snapshot flattened across tenants. A tenant with no
        // entry gets an empty list, so nothing is sent. map runs before this, even when there are
        // no targets.
        List<StreamObserver<M>> targets = isKeepAlive(entity)
                ? observers.values().stream().flatMap(Collection::stream).toList()
                : Optional.<List<StreamObserver<M>>>ofNullable(observers.get(tenantId())).orElse(List.of());
        log.debug("Publishing entity {} to {} observer(s)", entity, targets.size());
        // Each observer is tried separately, so one failing send does not stop delivery to the
        // rest.
        targets.forEach(observer -> tryOnNext(message, observer));
    }

    protected abstract M map(T entity);

    private void tryOnNext(M message, StreamObserver<M> observer) {
        // On any failure the observer is removed from every tenant's list. A CANCELLED status then
        // ends quietly. Any other Exception, including a non-cancelled StatusRuntimeException that
        // the first recovery passes on, is reported through onError. If onError itself fails, or
        // the throwable is not an Exception, it is logged as an error.
        Try.run(() -> synchronizedOnNext(message, observer))
                .onFailure(t -> observers.values().forEach(tenantObservers -> tenantObservers.remove(observer)))
                .recoverWith(StatusRuntimeException.class, recoverCancelledSubscription())
                .recoverWith(Exception.class, e -> notifyError(observer, e))
                .onFailure(t -> log.error("failed to notify {} client about error: ", observer, t));
    }

    private void synchronizedOnNext(M message, StreamObserver<M> observer) {
        // Locking on the observer keeps concurrent distribute calls from invoking onNext on the
        // same stream at once, since gRPC StreamObserver is not thread-safe.
        synchronized (observer) {
            observer.onNext(message);
        }
    }

    @Nonnull
    private Try<Void> notifyError(StreamObserver<M> observer, Exception e) {
        // The INTERNAL status carries the exception's message with "failed to send message"
        // appended, and the exception as its cause.
        return Try.run(() -> observer.onError(Status.INTERNAL
                .withDescription(e.getMessage())
                .augmentDescription("failed to send message")
                .withCause(e)
                .asRuntimeException()));
    }

    private void tryOnComplete(StreamObserver<M> observer) {
        // A CANCELLED status on completion is ignored. Any other failure is only logged as a
        // warning, so completing the remaining observers continues.
        Try.run(observer::onCompleted)
                .recoverWith(StatusRuntimeException.class, recoverCancelledSubscription())
                .onFailure(e -> log.warn("Exception thrown during post import event: ", e));
    }

    @Nonnull
    private Function<StatusRuntimeException, Try<? extends Void>> recoverCancelledSubscription() {
        // Only the CANCELLED code counts as recovered. Every other status stays a failure for the
        // next step.
        return e -> Status.CANCELLED.getCode().equals(e.getStatus().getCode())
                ? Try.success(null)
                : Try.failure(e);
    }

    /**
     * Completes and drops the current tenant's observers.
     */
    @EventListener(ImportEndEvent.class)
    public void postImport() {
        // The list is removed before completing, so later sends in this tenant find no observers
        // until clients subscribe again. The counters are left as they are.
        Optional.ofNullable(observers.remove(tenantId()))
                .ifPresent(old -> old.forEach(this::tryOnComplete));
    }

    public Map<String, StreamMetric> getMetrics() {
        Map<String, StreamMetric> connectedObserversMap = new HashMap<>();
        // Built only from tenants that still have an observer list, so a tenant cleared by
        // postImport disappears from the metrics even with non-zero totals. A missing counter is
        // reported as 0.
        observers.forEach((tenantId, value) ->
                connectedObserversMap.put(tenantId, new StreamMetric(value.size(),
                        connectedTotal.get(tenantId) != null ? connectedTotal.get(tenantId).get() : 0L,
                        cancelledTotal.get(tenantId) != null ? cancelledTotal.get(tenantId).get() : 0L)));
        return connectedObserversMap;
    }
}
