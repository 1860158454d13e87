/*
 * Binds the gRPC service "RPCService", which has a single unary method, InvokeService, that takes
 * one MsInteraction.ServerRequest and returns one ServerResponse as protobuf messages. Clients
 * build a stub over a Channel in one of three styles: callback with a StreamObserver, blocking, or
 * ListenableFuture. Each style issues the call through METHOD_INVOKE_SERVICE. Servers extend
 * RPCServiceImplBase and override invokeService. bindService wraps the implementation in
 * MethodHandlers, which routes each incoming call by an integer method id to that override. The
 * service descriptor is built lazily, once, and shared by all callers.
 */
package org.jalrenor.access.server.rpc.grpc;

import com.google.common.util.concurrent.ListenableFuture;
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

public final class RPCServiceGrpc {

    private RPCServiceGrpc() {
    }

    /**
     * The same name appears in the full method name "RPCService/InvokeService" and in the service
     * descriptor, so the three must agree.
     */
    public static final String SERVICE_NAME = "RPCService";

    // Static method descriptors that strictly reflect the proto.
    public static final MethodDescriptor<MsInteraction.ServerRequest,
            MsInteraction.ServerResponse> METHOD_INVOKE_SERVICE =
            MethodDescriptor.<MsInteraction.ServerRequest, MsInteraction.ServerResponse>newBuilder()
                    .setType(MethodDescriptor.MethodType.UNARY)
                    .setFullMethodName(MethodDescriptor.generateFullMethodName(
                            "RPCService", "InvokeService"))
                    .setRequestMarshaller(ProtoUtils.marshaller(
                            MsInteraction.ServerRequest.getDefaultInstance()))
                    .setResponseMarshaller(ProtoUtils.marshaller(
                            MsInteraction.ServerResponse.getDefaultInstance()))
                    .build();

    /**
     * Creates a new async stub that supports all call types for the service
     */
    public static RPCServiceStub newStub(Channel channel) {
        // The stub starts with default CallOptions, and changing an option yields a new stub
        // through build rather than altering this one.
        return new RPCServiceStub(channel);
    }

    /**
     * Creates a new blocking-style stub that supports unary and streaming output calls on the service
     */
    public static RPCServiceBlockingStub newBlockingStub(
            Channel channel) {
        return new RPCServiceBlockingStub(channel);
    }

    /**
     * Creates a new ListenableFuture-style stub that supports unary and streaming output calls on the service
     */
    public static RPCServiceFutureStub newFutureStub(
            Channel channel) {
        return new RPCServiceFutureStub(channel);
    }

    /**
     * Server side: subclass this, override invokeService, and register the instance with a gRPC
     * server, which calls bindService.
     */
    public static abstract class RPCServiceImplBase implements BindableService {


        public void invokeService(MsInteraction.ServerRequest request,
                                  StreamObserver<MsInteraction.ServerResponse> responseObserver) {
            // If the method is not overridden, the client receives an UNIMPLEMENTED status for
            // this method.
            ServerCalls.asyncUnimplementedUnaryCall(METHOD_INVOKE_SERVICE, responseObserver);
        }

        @Override
        public final ServerServiceDefinition bindService() {
            // gRPC checks while building that each method listed in the descriptor has a handler,
            // so the descriptor and the addMethod calls must list the same methods.
            return ServerServiceDefinition.builder(getServiceDescriptor())
                    .addMethod(
                            METHOD_INVOKE_SERVICE,
                            ServerCalls.asyncUnaryCall(
                                    new MethodHandlers<
                                            MsInteraction.ServerRequest,
                                            MsInteraction.ServerResponse>(
                                            this, METHODID_INVOKE_SERVICE)))
                    .build();
        }
    }

    public static final class RPCServiceStub extends AbstractStub<RPCServiceStub> {
        private RPCServiceStub(Channel channel) {
            super(channel);
        }

        private RPCServiceStub(Channel channel,
                               CallOptions callOptions) {
            super(channel, callOptions);
        }

        @Override
        protected RPCServiceStub build(Channel channel,
                                       CallOptions callOptions) {
            // AbstractStub calls this whenever an option such as a deadline changes, producing a
            // copy over the same channel.
            return new RPCServiceStub(channel, callOptions);
        }

        public void invokeService(MsInteraction.ServerRequest request,
                                  StreamObserver<MsInteraction.ServerResponse> responseObserver) {
            // Returns at once; the response or the failure status is later delivered to
            // responseObserver.
            ClientCalls.asyncUnaryCall(
                    getChannel().newCall(METHOD_INVOKE_SERVICE, getCallOptions()), request, responseObserver);
        }
    }

    public static final class RPCServiceBlockingStub extends AbstractStub<RPCServiceBlockingStub> {
        private RPCServiceBlockingStub(Channel channel) {
            super(channel);
        }

        private RPCServiceBlockingStub(Channel channel,
                                       CallOptions callOptions) {
            super(channel, callOptions);
        }

        @Override
        protected RPCServiceBlockingStub build(Channel channel,
                                               CallOptions callOptions) {
            return new RPCServiceBlockingStub(channel, callOptions);
        }

        /**
         * Blocks the calling thread until the response arrives; a failed call is thrown as a
         * StatusRuntimeException.
         */
        public MsInteraction.ServerResponse invokeService(MsInteraction.ServerRequest request) {
            return ClientCalls.blockingUnaryCall(
                    getChannel(), METHOD_INVOKE_SERVICE, getCallOptions(), request);
        }
    }

    public static final class RPCServiceFutureStub extends AbstractStub<RPCServiceFutureStub> {
        private RPCServiceFutureStub(Channel channel) {
            super(channel);
        }

        private RPCServiceFutureStub(Channel channel,
                                     CallOptions callOptions) {
            super(channel, callOptions);
        }

        @Override
        protected RPCServiceFutureStub build(Channel channel,
                                             CallOptions callOptions) {
            return new RPCServiceFutureStub(channel, callOptions);
        }

        public ListenableFuture<MsInteraction.ServerResponse> invokeService(
                MsInteraction.ServerRequest request) {
            // The future completes with the response, or fails with the call's status if the call
            // fails.
            return ClientCalls.futureUnaryCall(
                    getChannel().newCall(METHOD_INVOKE_SERVICE, getCallOptions()), request);
        }
    }

    /**
     * The only method id; bindService passes it to MethodHandlers, and the switch there keys on
     * it.
     */
    private static final int METHODID_INVOKE_SERVICE = 0;

    /**
     * A single adapter type that satisfies every ServerCalls shape, though only the
     * request-plus-observer form reaches this service.
     */
    private static final class MethodHandlers<Req, Resp> implements
            ServerCalls.UnaryMethod<Req, Resp>,
            ServerCalls.ServerStreamingMethod<Req, Resp>,
            ServerCalls.ClientStreamingMethod<Req, Resp>,
            ServerCalls.BidiStreamingMethod<Req, Resp> {
        private final RPCServiceImplBase serviceImpl;
        private final int methodId;

        MethodHandlers(RPCServiceImplBase serviceImpl, int methodId) {
            this.serviceImpl = serviceImpl;
            this.methodId = methodId;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void invoke(Req request, StreamObserver<Resp> responseObserver) {
            switch (methodId) {
                case METHODID_INVOKE_SERVICE:
                    // The casts hold because the id 0 handler is registered only with
                    // METHOD_INVOKE_SERVICE, whose types match.
                    serviceImpl.invokeService((MsInteraction.ServerRequest) request,
                            (StreamObserver<MsInteraction.ServerResponse>) responseObserver);
                    break;
                default:
                    // Unreachable while bindService passes only METHODID_INVOKE_SERVICE.
                    throw new AssertionError();
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public StreamObserver<Req> invoke(StreamObserver<Resp> responseObserver) {
            // This is the client-streaming and bidi form; no such method is declared, so every
            // call ends in AssertionError.
            switch (methodId) {
                default:
                    throw new AssertionError();
            }
        }
    }

    /**
     * Gives gRPC the proto file descriptor, so the service descriptor carries the schema of the
     * messages.
     */
    private static final class RPCServiceDescriptorSupplier implements ProtoFileDescriptorSupplier {
        RPCServiceDescriptorSupplier() {
        }

        @Override
        public Descriptors.FileDescriptor getFileDescriptor() {
            return MsInteraction.getDescriptor();
        }
    }

    /**
     * volatile makes a thread that reads a non-null value also see the fully built descriptor,
     * which the double-checked locking below depends on.
     */
    private static volatile ServiceDescriptor serviceDescriptor;

    public static ServiceDescriptor getServiceDescriptor() {
        // Reads the volatile field once into a local, so the fast path after initialization takes
        // no lock.
        ServiceDescriptor result = serviceDescriptor;
        if (result == null) {
            synchronized (RPCServiceGrpc.class) {
                // Checks again under the lock, because another thread may have built the
                // descriptor while this one waited.
                result = serviceDescriptor;
                if (result == null) {
                    serviceDescriptor = result = ServiceDescriptor.newBuilder(SERVICE_NAME)
                            .setSchemaDescriptor(new RPCServiceDescriptorSupplier())
                            .addMethod(METHOD_INVOKE_SERVICE)
                            .build();
                }
            }
        }
        return result;
    }
}
