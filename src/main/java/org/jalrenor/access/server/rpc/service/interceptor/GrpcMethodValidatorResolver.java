/*
 * Maps each injected GrpcMethodValidator to the class in the first type argument of one of its
 * implemented interfaces, then runs the matching validator on a given value. The map is built once
 * in the constructor. validate dispatches on the exact runtime class of the value and skips values
 * that have no registered validator.
 */
package org.jalrenor.access.server.rpc.service.interceptor;

import java.lang.reflect.ParameterizedType;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jalrenor.access.server.rpc.service.validator.GrpcMethodValidator;
import org.springframework.stereotype.Component;

/** A GrpcMethodValidator container */
@Component
public class GrpcMethodValidatorResolver {

    /** Contains validator associated with the proto extension value type */
    private final Map<Class<?>, GrpcMethodValidator> validatorMap;

    public GrpcMethodValidatorResolver(List<GrpcMethodValidator<?>> grpcMethodValidatorList) {
        // Collectors.toMap throws IllegalStateException if two validators resolve to the same
        // class, so each class can have only one validator.
        this.validatorMap =
                grpcMethodValidatorList.stream()
                        .collect(
                                Collectors.toMap(
                                        grpcMethodValidator ->
                                                (Class<?>)
                                                        getGrpcMethodValidatorAnnotatedInterface(
                                                                        grpcMethodValidator)
                                                                .getActualTypeArguments()[0],
                                        Function.identity()));
    }

    private ParameterizedType getGrpcMethodValidatorAnnotatedInterface(
            GrpcMethodValidator<?> grpcMethodValidator) {
        // If the class implements exactly one interface, that interface is used; with two or more,
        // the second is taken. The chosen interface must be parameterized for the cast to succeed.
        return grpcMethodValidator.getClass().getAnnotatedInterfaces().length == 1
                ? (ParameterizedType)
                        grpcMethodValidator.getClass().getAnnotatedInterfaces()[0].getType()
                : (ParameterizedType)
                        grpcMethodValidator.getClass().getAnnotatedInterfaces()[1].getType();
    }

    /**
     * Resolve and execute validator
     *
     * @param message proto message
     * @param <T> value type
     */
    public <T> void validate(final T message) {
        // message must be non-null because its class is read.
        Optional.ofNullable(validatorMap.get(message.getClass()))
                .ifPresent(grpcMethodValidator -> grpcMethodValidator.validate(message));
    }
}
