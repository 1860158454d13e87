/*
 * Base for gRPC server call listeners that route every listener callback through one wrap method
 * before it reaches the delegate, letting a subclass surround all five events with the same
 * handling.
 */
package org.jalrenor.access.server.rpc.service;

import io.grpc.ForwardingServerCallListener;
import io.grpc.ServerCall;

public abstract class WrappingSimpleForwardingCallListener<Q> extends ForwardingServerCallListener.SimpleForwardingServerCallListener<Q> {

    public WrappingSimpleForwardingCallListener(ServerCall.Listener<Q> delegate) {
        super(delegate);
    }

    @Override
    public void onHalfClose() {
        wrap(super::onHalfClose);
    }

    @Override
    public void onCancel() {
        wrap(super::onCancel);
    }

    @Override
    public void onComplete() {
        wrap(super::onComplete);
    }

    @Override
    public void onMessage(Q message) {
        wrap(() -> super.onMessage(message));
    }

    @Override
    public void onReady() {
        wrap(super::onReady);
    }

    /**
     * Implementations must run the operation, or the delegate never receives the event.
     */
    abstract protected void wrap(Runnable operation);

}
