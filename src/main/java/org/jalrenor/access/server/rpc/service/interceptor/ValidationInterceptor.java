/*
 * Checks each incoming request message against validators chosen by protobuf options before the
 * service receives it. For every message, the options of the called RPC method go to the method
 * resolver. Then the options of the message type, and of each populated sub-message, go to the
 * message resolver. A validator that throws keeps the message from being forwarded, because
 * super.onMessage runs last.
 */
package org.jalrenor.access.server.rpc.service.interceptor;

import com.google.protobuf.Descriptors;
import com.google.protobuf.GeneratedMessageV3;

import io.grpc.ForwardingServerCallListener;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.protobuf.ProtoMethodDescriptorSupplier;

import java.util.Optional;

/**
 * Intercept gRPC calls
 *
 * <p>Validate incoming request using proto annotations
 *
 * <p>Method and Message validation resolves 2 level of abstraction 1. gRPC Method message 2. gRPC
 * message Field
 */
public class ValidationInterceptor implements ServerInterceptor {

    private final GrpcMethodValidatorResolver methodValidatorResolver;
    private final GrpcMessageValidatorResolver messageValidatorResolver;

    public ValidationInterceptor(
            GrpcMethodValidatorResolver grpcMethodValidatorResolver,
            GrpcMessageValidatorResolver grpcMessageValidatorResolver) {
        this.methodValidatorResolver = grpcMethodValidatorResolver;
        this.messageValidatorResolver = grpcMessageValidatorResolver;
    }

    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(
            final ServerCall<ReqT, RespT> call,
            final Metadata headers,
            final ServerCallHandler<ReqT, RespT> next) {
        // The downstream call is started first and its listener is wrapped, so validation runs for
        // each message rather than at call start.
        ServerCall.Listener<ReqT> listener = next.startCall(call, headers);
        return new ForwardingServerCallListener.SimpleForwardingServerCallListener<ReqT>(listener) {
            @Override
            public void onMessage(final ReqT message) {
                // The schema descriptor must be a ProtoMethodDescriptorSupplier or null, and the
                // message must be a GeneratedMessageV3; otherwise these casts throw
                // ClassCastException.
                ValidationInterceptor.this.validateMethod(
                        (ProtoMethodDescriptorSupplier)
                                call.getMethodDescriptor().getSchemaDescriptor());
                ValidationInterceptor.this.validateMessage((GeneratedMessageV3) message);
                super.onMessage(message);
            }
        };
    }

    private void validateMethod(ProtoMethodDescriptorSupplier schemaDescriptor) {
        // A null schema descriptor skips method validation entirely.
        Optional.ofNullable(schemaDescriptor)
                .map(ProtoMethodDescriptorSupplier::getMethodDescriptor)
                .map(Descriptors.MethodDescriptor::getOptions)
                .ifPresent(this::validateMethodOptions);
    }

    private void validateMessage(GeneratedMessageV3 messageV3) {
        validateMessageOptions(messageV3.getDescriptorForType().getOptions(), messageV3);
        // getAllFields returns only populated fields. Singular message values are checked
        // recursively, while scalars and the list values of repeated fields do not pass the
        // instance filter.
        messageV3.getAllFields().values().stream()
                .filter(GeneratedMessageV3.class::isInstance)
                .forEach(subMessage -> validateMessage((GeneratedMessageV3) subMessage));
    }

    private void validateMethodOptions(GeneratedMessageV3.ExtendableMessage<?> options) {
        // Each set option value is passed on its own and the field descriptor is unused; the
        // resolver picks a validator by the value's class.
        options.getAllFields()
                .forEach(
                        (fieldDescriptor, o) -> methodValidatorResolver.validate(o));
    }

    private void validateMessageOptions(
            GeneratedMessageV3.ExtendableMessage<?> options, GeneratedMessageV3 messageV3) {
        // Pairs every set option value with the message being checked, so each nested message is
        // validated against its own type's options.
        options.getAllFields()
                .forEach(
                        (fieldDescriptor, o) -> messageValidatorResolver.validate(o, messageV3));
    }
}
