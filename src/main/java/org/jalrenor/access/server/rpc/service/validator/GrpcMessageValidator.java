package org.jalrenor.access.server.rpc.service.validator;

import com.google.protobuf.GeneratedMessageV3;

/**
 * Validates a request parameter together with its request message
 */
public interface GrpcMessageValidator<T, S extends GeneratedMessageV3> {

    /**
     * @param object  to validate
     * @param message request message
     */
    void validate(T object, S message);
}
