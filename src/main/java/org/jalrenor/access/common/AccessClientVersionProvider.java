package org.jalrenor.access.common;

import io.grpc.Context;
import io.grpc.Contexts;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tells which access client (type and version) made the current gRPC call. As an interceptor it
 * reads the "access-client-&lt;type&gt;/&lt;version&gt;" token of the call's user agent, for example
 * "access-client-go/1.4.0 grpc-go/1.60.1", into the call's context; a call without one has
 * neither.
 */
public class AccessClientVersionProvider implements ServerInterceptor {
    private static final Metadata.Key<String> USER_AGENT_KEY = Metadata.Key.of("user-agent", Metadata.ASCII_STRING_MARSHALLER);
    private static final Pattern CLIENT_TOKEN = Pattern.compile("(?:^|\\s)access-client-([A-Za-z.]+)/(\\S+)");
    private static final Context.Key<String> CLIENT_TYPE_CTX_KEY = Context.key("access-client-type");
    private static final Context.Key<String> CLIENT_VERSION_CTX_KEY = Context.key("access-client-version");

    @Override
    public <Q, S> ServerCall.Listener<Q> interceptCall(ServerCall<Q, S> call, Metadata headers, ServerCallHandler<Q, S> next) {
        String userAgent = headers.get(USER_AGENT_KEY);
        Matcher matcher = userAgent == null ? null : CLIENT_TOKEN.matcher(userAgent);
        if (matcher == null || !matcher.find()) {
            return next.startCall(call, headers);
        }
        Context context = Context.current()
                .withValues(CLIENT_TYPE_CTX_KEY, matcher.group(1).toLowerCase(Locale.ROOT),
                        CLIENT_VERSION_CTX_KEY, matcher.group(2));
        return Contexts.interceptCall(context, call, headers, next);
    }

    /**
     * "go", "java" or "nodejs" as the client names itself, or null.
     */
    public String getClientType() {
        return CLIENT_TYPE_CTX_KEY.get();
    }

    public String getClientVersion() {
        return CLIENT_VERSION_CTX_KEY.get();
    }
}
