package org.jalrenor.access.server.rpc.service.validator;

/**
 * Validates a request parameter
 */
public interface GrpcMethodValidator<T> {

    /**
     * @param object to validate
     */
    void validate(T object);
}
