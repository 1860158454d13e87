package org.jalrenor.access.server.rpc.service.exception.mapper;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import java.lang.reflect.ParameterizedType;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class GrpcExceptionMapperResolver {
    private final Map<Class<? extends Throwable>, GrpcExceptionMapper> mappers;

    /**
     * Keys each mapper by the type argument of its first implemented interface, so that interface
     * must be GrpcExceptionMapper with a concrete exception class. Two mappers for one class make
     * toMap throw at startup.
     */
    public GrpcExceptionMapperResolver(List<GrpcExceptionMapper<? extends Throwable>> exceptionMappers) {
        mappers = exceptionMappers.stream()
                .collect(Collectors.toMap(mapper -> (Class<? extends Throwable>)
                                ((ParameterizedType) mapper.getClass().getAnnotatedInterfaces()[0].getType())
                                        .getActualTypeArguments()[0],
                        Function.identity()));
    }

    /**
     * Lookup starts at the exact runtime class and walks up, so the nearest mapped ancestor wins.
     * LockedException uses its own mapper, while other AccountStatusException subclasses use the
     * parent's.
     */
    public StatusRuntimeException mapException(Throwable t) {
        return mapException(t, t.getClass());
    }

    @SuppressWarnings("unchecked")
    private StatusRuntimeException mapException(Throwable e, Class<? extends Throwable> clazz) {
        //First check if it is a type of StatusRuntimeException (just a safety check, no mapping is needed)
        if (StatusRuntimeException.class.equals(clazz)) {
            return (StatusRuntimeException) e;
        }
        //If clazz is Exception (or Throwable, for errors), then there is no mapper for it, so map it manually
        if (Exception.class.equals(clazz) || Throwable.class.equals(clazz)) {
            //Fallback to INTERNAL
            return GrpcExceptionMapper.fromStatus(e, Status.INTERNAL);
        }

        //If there is no mapper for specified class, try with its superclass
        if (!mappers.containsKey(clazz)) {
            return mapException(e, (Class<? extends Throwable>) clazz.getSuperclass());
        }
        //If there is a mapper for given throwable,
        //map it to StatusRuntimeException
        return mappers.get(clazz).toStatus(e);
    }
}
