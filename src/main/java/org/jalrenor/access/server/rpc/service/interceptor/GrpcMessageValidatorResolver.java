/*
 * Indexes each injected GrpcMessageValidator by two classes taken from the type arguments of its
 * first implemented interface, then runs the matching validator on an option value and a message.
 * The constructor builds a two-level map once, with the outer key from the first type argument and
 * the inner key from the second. validate looks up both levels by runtime class and does nothing
 * when either level has no entry.
 */
package org.jalrenor.access.server.rpc.service.interceptor;

import com.google.protobuf.GeneratedMessageV3;

import java.lang.reflect.ParameterizedType;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jalrenor.access.server.rpc.service.validator.GrpcMessageValidator;
import org.springframework.stereotype.Component;

/** A GrpcMessageValidator container */
@Component
public class GrpcMessageValidatorResolver {

    /** Contains validator associated with the proto extension value type and message type */
    private final Map<
                    Class<? extends GeneratedMessageV3>,
                    Map<Class<? extends GeneratedMessageV3>, GrpcMessageValidator>>
            validatorMap;

    public GrpcMessageValidatorResolver(List<GrpcMessageValidator> grpcMessageValidatorList) {
        // Validators that share an outer class are grouped; two that also share the inner class
        // make toMap throw IllegalStateException, so construction fails. For example, validators
        // typed <A, M1> and <A, M2> become A -> {M1, M2}.
        this.validatorMap =
                grpcMessageValidatorList.stream()
                        .collect(
                                Collectors.groupingBy(
                                        this::getValidatorType,
                                        Collectors.toMap(
                                                this::getGeneratedMessageV3Type,
                                                Function.identity())));
    }

    private Class<? extends GeneratedMessageV3> getValidatorType(
            GrpcMessageValidator<?, ?> grpcMessageValidator) {
        // Uses the first interface listed on the concrete class, which must be declared with type
        // arguments, or the cast to ParameterizedType fails.
        return (Class<? extends GeneratedMessageV3>)
                ((ParameterizedType)
                                grpcMessageValidator
                                        .getClass()
                                        .getAnnotatedInterfaces()[0]
                                        .getType())
                        .getActualTypeArguments()[0];
    }

    private Class<? extends GeneratedMessageV3> getGeneratedMessageV3Type(
            GrpcMessageValidator<?, ?> grpcMessageValidator) {
        // Same lookup as getValidatorType, but the second type argument becomes the inner key.
        return (Class<? extends GeneratedMessageV3>)
                ((ParameterizedType)
                                grpcMessageValidator
                                        .getClass()
                                        .getAnnotatedInterfaces()[0]
                                        .getType())
                        .getActualTypeArguments()[1];
    }

    /**
     * Resolve and execute validator
     *
     * @param extension proto extension value
     * @param messageV3 proto message
     * @param <T> value type
     */
    public <T> void validate(final T extension, final GeneratedMessageV3 messageV3) {
        // Keys are exact runtime classes, so a subclass does not match, and both arguments must be
        // non-null because their classes are read.
        Optional.ofNullable(validatorMap.get(extension.getClass()))
                .flatMap(inner -> Optional.ofNullable(inner.get(messageV3.getClass())))
                .ifPresent(grpcMessageValidator -> grpcMessageValidator.validate(extension, messageV3));
    }
}
