/*
 * Turns exceptions into gRPC StatusRuntimeException values. Each implementation picks a status in
 * toStatus and builds the exception with one of the static fromStatus helpers. These helpers put
 * error details under Configuration.ERROR_MESSAGE_KEY in the trailing metadata.
 */
package org.jalrenor.access.server.rpc.service.exception.mapper;

import io.grpc.Metadata;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.model.error.ErrorsModel;
import org.jalrenor.access.server.rpc.common.Configuration;
import org.jalrenor.common.JsonUtils;

public interface GrpcExceptionMapper<E extends Throwable> {
    /**
     * Interface fields are implicitly public static final, so every mapper shares this one
     * JsonUtils instance.
     */
    JsonUtils jsonUtils = JsonUtils.getInstance();

    StatusRuntimeException toStatus(E throwable);

    /**
     * Metadata gets the raw message, and a null message becomes the text "null"; the status keeps
     * its own description and takes the message only when it has none.
     */
    static StatusRuntimeException fromStatus(Throwable throwable, Status status) {
        Metadata innerMetadata = new Metadata();
        innerMetadata.put(Configuration.ERROR_MESSAGE_KEY, String.valueOf(throwable.getMessage()));
        Status resultStatus = status;
        if (StringUtils.isEmpty(resultStatus.getDescription())) {
            resultStatus = resultStatus.withDescription(throwable.getMessage());
        }
        return resultStatus.asRuntimeException(innerMetadata);
    }

    /**
     * Always INVALID_ARGUMENT, with metadata holding JSON ErrorsModel that pairs errorCode with
     * the message; the constant has no description, so the message becomes it.
     */
    static StatusRuntimeException fromStatus(Throwable throwable, String errorCode) {
        Metadata innerMetadata = new Metadata();
        innerMetadata.put(Configuration.ERROR_MESSAGE_KEY, jsonUtils.writeValueAsString(ErrorsModel.builder()
                .error(errorCode, throwable.getMessage())
                .build()));
        Status resultStatus = Status.INVALID_ARGUMENT;
        if (StringUtils.isEmpty(resultStatus.getDescription())) {
            resultStatus = resultStatus.withDescription(throwable.getMessage());
        }
        return resultStatus.asRuntimeException(innerMetadata);
    }

    /**
     * The JSON error code is the status code name, for example NOT_FOUND, and its message is the
     * status description.
     */
    static StatusRuntimeException fromStatus(Status status) {
        Metadata innerMetadata = new Metadata();
        innerMetadata.put(Configuration.ERROR_MESSAGE_KEY, jsonUtils.writeValueAsString(ErrorsModel.builder()
                .error(status.getCode().toString(), status.getDescription())
                .build()));
        return status.asRuntimeException(innerMetadata);
    }
}
