package org.jalrenor.access.server.service;

import java.util.function.Function;

import lombok.Value;

/**
 * A named handler of the generic RPC channel: its request is decoded into requestClass and given to
 * func, whose result is the response.
 */
@Value
public class RpcHandler<T, R> {
    String name;
    Class<T> requestClass;
    Function<T, R> func;
}
