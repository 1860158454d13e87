package org.jalrenor.access.server.rpc.service.utils;

import io.grpc.Grpc;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.ServerCall;

import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.jalrenor.access.server.rpc.common.Configuration;
import org.jalrenor.access.server.service.audit.request.RequestLogEntry;

/**
 * Utility class for common server side gRPC functions.
 */
public final class GrpcServerUtils {

    /**
     * Key to extract the user agent from the gRPC Metadata Object.
     */
    public static final Metadata.Key<String> USER_AGENT_KEY = Metadata.Key.of("user-agent", Metadata.ASCII_STRING_MARSHALLER);
    public static final Metadata.Key<String> AUTHENTICATED_USERNAME_KEY = Metadata.Key.of("authenticated-username", Metadata.ASCII_STRING_MARSHALLER);

    private GrpcServerUtils() {
    }

    /**
     * Extracts the request information from the Server's Metadata object.
     */
    public static <Q, S> RequestInfo getRequestInfo(ServerCall<Q, S> serverCall, Metadata metadata) {
        // The token is read only from the authorization key and is null when that header is
        // absent.
        String token = metadata.get(Configuration.JF_TOKEN_AUTHORIZATION_KEY);
        // Origin user and address may come under either an ASCII or a binary key; a non-empty
        // ASCII value takes precedence.
        String originUsername = getMetadataValue(metadata, Configuration.JF_ORIGIN_USERNAME, Configuration.JF_ORIGIN_USERNAME_BIN);
        String originUserAddr = getMetadataValue(metadata, Configuration.JF_ORIGIN_USER_ADDRESS, Configuration.JF_ORIGIN_USER_ADDRESS_BIN);
        // The remote address is never null: an absent transport attribute gives an empty string.
        String remoteAddr = Optional.ofNullable(serverCall.getAttributes().get(Grpc.TRANSPORT_ATTR_REMOTE_ADDR))
                .map(Object::toString).orElse("");
        return new RequestInfo(token, originUsername, originUserAddr, remoteAddr);
    }

    /**
     * Extracts a metadata value from a Metadata object, attempting to retrieve it first as ASCII and then as binary.
     *
     * @param metadata     The Metadata object to extract the value from.
     * @param asciiKey     The key for the ASCII version of the metadata value.
     * @param binaryKey    The key for the binary version of the metadata value.
     * @return The metadata value if found, decoded as a UTF-8 string if it's binary, or null if no value is found.
     */
    private static String getMetadataValue(Metadata metadata, Metadata.Key<String> asciiKey, Metadata.Key<byte[]> binaryKey) {
        // An empty ASCII value counts as missing, so the binary key is then tried.
        String asciiValue = metadata.get(asciiKey);
        if (asciiValue != null && !asciiValue.isEmpty()) {
            return asciiValue;
        }
        byte[] binaryValue = metadata.get(binaryKey);
        if (binaryValue != null && binaryValue.length > 0) {
            // Binary values are decoded as UTF-8; if both values are missing or empty the result
            // is null.
            return new String(binaryValue, StandardCharsets.UTF_8);
        }
        return null;
    }

    /**
     * Fulfills the request log entry with the gRPC context information.
     *
     * @param requestInfo information that was extracted from the Metadata object.
     * @param serverCall  Server Call details.
     * @param metadata    Metadata object to extract information from.
     * @param logEntry    Request Log Entry which is populated using info from the gRPC context.
     */
    public static void populateLogEntry(RequestInfo requestInfo, ServerCall<?, ?> serverCall, Metadata metadata, RequestLogEntry logEntry) {
        String fullMethodName = serverCall.getMethodDescriptor().getFullMethodName();
        // A full method name has the form "service/method", so element 0 is the service name, for
        // example "pkg.Svc/Get" gives "pkg.Svc". split always returns at least one element, so
        // index 0 exists even without a slash.
        String[] fullMethodNameSplit = fullMethodName.split("/");
        String callType = toShortName(serverCall.getMethodDescriptor().getType());
        boolean idempotent = serverCall.getMethodDescriptor().isIdempotent();
        boolean safe = serverCall.getMethodDescriptor().isSafe();
        // Safe and idempotent flags prefix the call type: a safe, idempotent unary call gives
        // "SIUNA", and a server streaming call with neither flag gives "--SST".
        String combinedType = (safe ? "S" : "-")
                + (idempotent ? "I" : "-")
                + callType;
        // HTTP-shaped fields with no gRPC counterpart get fixed values, and the content length is
        // set to -1 rather than measured.
        logEntry.method(combinedType)
                .requestUri(fullMethodNameSplit[0])
                .path(fullMethodName)
                .query("grpc")
                .scheme("grpc")
                .protocol("HTTP/2")
                .remoteAddress(requestInfo.remoteAddr())
                .requestContentLength(-1L)
                .userAgent(metadata.get(USER_AGENT_KEY));
    }

    /**
     * Gives a three-letter code per call type; UNKNOWN and any other value map to "UNK".
     */
    public static String toShortName(MethodDescriptor.MethodType methodType) {
        return switch (methodType) {
            case UNARY -> "UNA";
            case CLIENT_STREAMING -> "CST";
            case SERVER_STREAMING -> "SST";
            case BIDI_STREAMING -> "BIS";
            default -> "UNK";
        };
    }

    /**
     * Value containing the information extracted from the request's headers & metadata.
     */
    public record RequestInfo(String token, String originUsername, String originUserAddr, String remoteAddr) {
    }
}
