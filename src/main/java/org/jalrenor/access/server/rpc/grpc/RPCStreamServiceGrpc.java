/*
 * Binds the gRPC service "RPCStreamService", which has a single server-streaming method,
 * InvalidationService: the client sends one MsInvalidate.InvalidationRequest and receives a stream
 * of InvalidationMessage. Servers extend RPCStreamServiceImplBase and override
 * invalidationService, pushing messages to the observer. bindService wires that override through
 * MethodHandlers using a fixed method id. Clients either receive messages through callbacks on an
 * observer or pull them from an iterator on the blocking stub. The future-style stub defines no
 * call method, so this call goes through one of the other two stubs. The service descriptor is
 * built lazily, once, and shared.
 */
package org.jalrenor.access.server.rpc.grpc;

import com.google.protobuf.Descriptors;

import io.grpc.BindableService;
import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.MethodDescriptor;
import io.grpc.ServerServiceDefinition;
import io.grpc.ServiceDescriptor;
import io.grpc.protobuf.ProtoFileDescriptorSupplier;
import io.grpc.protobuf.ProtoUtils;
import io.grpc.stub.AbstractStub;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.ServerCalls;
import io.grpc.stub.StreamObserver;

import java.util.Iterator;

public final class RPCStreamServiceGrpc {

    private RPCStreamServiceGrpc() {
    }

    /**
     * Appears in both the full method name "RPCStreamService/InvalidationService" and the service
     * descriptor, so they must stay in step.
     */
    public static final String SERVICE_NAME = "RPCStreamService";

    // Static method descriptors that strictly reflect the proto.
    public static final MethodDescriptor<MsInvalidate.InvalidationRequest,
            MsInvalidate.InvalidationMessage> METHOD_INVALIDATION_SERVICE =
            MethodDescriptor.<MsInvalidate.InvalidationRequest, MsInvalidate.InvalidationMessage>newBuilder()
                    .setType(MethodDescriptor.MethodType.SERVER_STREAMING)
                    .setFullMethodName(MethodDescriptor.generateFullMethodName(
                            "RPCStreamService", "InvalidationService"))
                    .setRequestMarshaller(ProtoUtils.marshaller(
                            MsInvalidate.InvalidationRequest.getDefaultInstance()))
                    .setResponseMarshaller(ProtoUtils.marshaller(
                            MsInvalidate.InvalidationMessage.getDefaultInstance()))
                    .build();

    /**
     * Creates a new async stub that supports all call types for the service
     */
    public static RPCStreamServiceStub newStub(Channel channel) {
        // The stub begins with default CallOptions, and option changes return new stubs through
        // build.
        return new RPCStreamServiceStub(channel);
    }

    /**
     * Creates a new blocking-style stub that supports unary and streaming output calls on the service
     */
    public static RPCStreamServiceBlockingStub newBlockingStub(
            Channel channel) {
        return new RPCStreamServiceBlockingStub(channel);
    }

    /**
     * Creates a new ListenableFuture-style stub that supports unary and streaming output calls on the service
     */
    public static RPCStreamServiceFutureStub newFutureStub(
            Channel channel) {
        return new RPCStreamServiceFutureStub(channel);
    }

    /**
     * Server side: subclass this, override invalidationService, and register the instance with a
     * gRPC server, which calls bindService.
     */
    public static abstract class RPCStreamServiceImplBase implements BindableService {


        public void invalidationService(MsInvalidate.InvalidationRequest request,
                                        StreamObserver<MsInvalidate.InvalidationMessage> responseObserver) {
            // If not overridden, the client's stream ends at once with an UNIMPLEMENTED status.
            ServerCalls.asyncUnimplementedUnaryCall(METHOD_INVALIDATION_SERVICE, responseObserver);
        }

        @Override
        public final ServerServiceDefinition bindService() {
            // gRPC checks while building that the descriptor's method list matches the methods
            // added here.
            return ServerServiceDefinition.builder(getServiceDescriptor())
                    .addMethod(
                            METHOD_INVALIDATION_SERVICE,
                            ServerCalls.asyncServerStreamingCall(
                                    new MethodHandlers<
                                            MsInvalidate.InvalidationRequest,
                                            MsInvalidate.InvalidationMessage>(
                                            this, METHODID_INVALIDATION_SERVICE)))
                    .build();
        }
    }

    public static final class RPCStreamServiceStub extends AbstractStub<RPCStreamServiceStub> {
        private RPCStreamServiceStub(Channel channel) {
            super(channel);
        }

        private RPCStreamServiceStub(Channel channel,
                                     CallOptions callOptions) {
            super(channel, callOptions);
        }

        @Override
        protected RPCStreamServiceStub build(Channel channel,
                                             CallOptions callOptions) {
            // Invoked by AbstractStub for each option change, producing a copy over the same
            // channel.
            return new RPCStreamServiceStub(channel, callOptions);
        }

        public void invalidationService(MsInvalidate.InvalidationRequest request,
                                        StreamObserver<MsInvalidate.InvalidationMessage> responseObserver) {
            // Returns at once; each message arrives through onNext, and the stream ends with
            // onCompleted or onError.
            ClientCalls.asyncServerStreamingCall(
                    getChannel().newCall(METHOD_INVALIDATION_SERVICE, getCallOptions()), request, responseObserver);
        }
    }

    public static final class RPCStreamServiceBlockingStub extends AbstractStub<RPCStreamServiceBlockingStub> {
        private RPCStreamServiceBlockingStub(Channel channel) {
            super(channel);
        }

        private RPCStreamServiceBlockingStub(Channel channel,
                                             CallOptions callOptions) {
            super(channel, callOptions);
        }

        @Override
        protected RPCStreamServiceBlockingStub build(Channel channel,
                                                     CallOptions callOptions) {
            return new RPCStreamServiceBlockingStub(channel, callOptions);
        }

        public Iterator<MsInvalidate.InvalidationMessage> invalidationService(
                MsInvalidate.InvalidationRequest request) {
            // Sends the request, then hasNext and next block until the following message arrives;
            // a failed stream surfaces as a StatusRuntimeException while iterating.
            return ClientCalls.blockingServerStreamingCall(
                    getChannel(), METHOD_INVALIDATION_SERVICE, getCallOptions(), request);
        }
    }

    /**
     * Carries only constructors and build, so this stub cannot start this call.
     */
    public static final class RPCStreamServiceFutureStub extends AbstractStub<RPCStreamServiceFutureStub> {
        private RPCStreamServiceFutureStub(Channel channel) {
            super(channel);
        }

        private RPCStreamServiceFutureStub(Channel channel,
                                           CallOptions callOptions) {
            super(channel, callOptions);
        }

        @Override
        protected RPCStreamServiceFutureStub build(Channel channel,
                                                   CallOptions callOptions) {
            return new RPCStreamServiceFutureStub(channel, callOptions);
        }
    }

    /**
     * The only method id; bindService passes it to MethodHandlers, and the switch below matches on
     * it.
     */
    private static final int METHODID_INVALIDATION_SERVICE = 0;

    /**
     * Implements every ServerCalls shape, but only the request-plus-observer form is used, since
     * the one method sends a single request.
     */
    private static final class MethodHandlers<Req, Resp> implements
            ServerCalls.UnaryMethod<Req, Resp>,
            ServerCalls.ServerStreamingMethod<Req, Resp>,
            ServerCalls.ClientStreamingMethod<Req, Resp>,
            ServerCalls.BidiStreamingMethod<Req, Resp> {
        private final RPCStreamServiceImplBase serviceImpl;
        private final int methodId;

        MethodHandlers(RPCStreamServiceImplBase serviceImpl, int methodId) {
            this.serviceImpl = serviceImpl;
            this.methodId = methodId;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void invoke(Req request, StreamObserver<Resp> responseObserver) {
            switch (methodId) {
                case METHODID_INVALIDATION_SERVICE:
                    // The casts hold because the id 0 handler is registered only with
                    // METHOD_INVALIDATION_SERVICE, whose types match.
                    serviceImpl.invalidationService((MsInvalidate.InvalidationRequest) request,
                            (StreamObserver<MsInvalidate.InvalidationMessage>) responseObserver);
                    break;
                default:
                    // Unreachable while bindService passes only METHODID_INVALIDATION_SERVICE.
                    throw new AssertionError();
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public StreamObserver<Req> invoke(StreamObserver<Resp> responseObserver) {
            // This is the client-streaming and bidi form; no such method is declared, so any call
            // ends in AssertionError.
            switch (methodId) {
                default:
                    throw new AssertionError();
            }
        }
    }

    /**
     * Gives gRPC the MsInvalidate proto file descriptor, so the service descriptor carries the
     * message schema.
     */
    private static final class RPCStreamServiceDescriptorSupplier implements ProtoFileDescriptorSupplier {
        RPCStreamServiceDescriptorSupplier() {
        }

        @Override
        public Descriptors.FileDescriptor getFileDescriptor() {
            return MsInvalidate.getDescriptor();
        }
    }

    /**
     * volatile lets a reader that sees a non-null value also see the completed descriptor, which
     * the double-checked locking below relies on.
     */
    private static volatile ServiceDescriptor serviceDescriptor;

    public static ServiceDescriptor getServiceDescriptor() {
        // Reads the volatile field once into a local, so that once the descriptor is built, calls
        // take no lock.
        ServiceDescriptor result = serviceDescriptor;
        if (result == null) {
            synchronized (RPCStreamServiceGrpc.class) {
                // Rechecks inside the lock, since a competing thread may have finished the build
                // while this one waited.
                result = serviceDescriptor;
                if (result == null) {
                    serviceDescriptor = result = ServiceDescriptor.newBuilder(SERVICE_NAME)
                            .setSchemaDescriptor(new RPCStreamServiceDescriptorSupplier())
                            .addMethod(METHOD_INVALIDATION_SERVICE)
                            .build();
                }
            }
        }
        // Every caller gets the same descriptor instance after the first build.
        return result;
    }
}
