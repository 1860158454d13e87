/*
 * Collects the details of one request and renders them as a single pipe-separated log line.
 * Callers set fields through the chaining setters in any order, call start before handling and
 * stop after it, then call toLogLine. Fields never set print as empty text, or as zero for
 * numbers.
 */
package org.jalrenor.access.server.service.audit.request;

import java.time.Instant;

import lombok.Getter;

/**
 * One request log line, filled while the call runs. Setters return the entry so they chain.
 */
public class RequestLogEntry {

    private String method;
    private String requestUri;
    private String path;
    private String query;
    private String scheme;
    private String protocol;
    private String remoteAddress;
    private long requestContentLength;
    private String userAgent;
    /**
     * Stays 0 when the status was never set.
     */
    private int status;
    private String username;
    private long responseContentLength;
    private Long startTime;
    @Getter
    private Long duration;

    public RequestLogEntry method(String method) {
        this.method = method;
        return this;
    }

    public RequestLogEntry requestUri(String requestUri) {
        this.requestUri = requestUri;
        return this;
    }

    public RequestLogEntry path(String path) {
        this.path = path;
        return this;
    }

    public RequestLogEntry query(String query) {
        this.query = query;
        return this;
    }

    public RequestLogEntry scheme(String scheme) {
        this.scheme = scheme;
        return this;
    }

    public RequestLogEntry protocol(String protocol) {
        this.protocol = protocol;
        return this;
    }

    public RequestLogEntry remoteAddress(String remoteAddress) {
        this.remoteAddress = remoteAddress;
        return this;
    }

    public RequestLogEntry requestContentLength(long requestContentLength) {
        this.requestContentLength = requestContentLength;
        return this;
    }

    public RequestLogEntry userAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    public RequestLogEntry status(int status) {
        this.status = status;
        return this;
    }

    public RequestLogEntry username(String username) {
        this.username = username;
        return this;
    }

    public RequestLogEntry responseContentLength(long responseContentLength) {
        this.responseContentLength = responseContentLength;
        return this;
    }

    /**
     * Records wall-clock milliseconds; calling start again replaces the earlier start.
     */
    public void start() {
        startTime = System.currentTimeMillis();
    }

    public void stop() {
        long now = System.currentTimeMillis();
        // Without a prior start the duration is 0; for example, start at 1000 ms and stop at 1250
        // ms give 250.
        duration = startTime == null ? 0L : now - startTime;
    }

    public String toLogLine() {
        // The time field is the start instant in ISO-8601 UTC form, or empty if start was never
        // called.
        String time = startTime == null ? "" : Instant.ofEpochMilli(startTime).toString();
        // Fourteen fields in fixed order: time, duration, method, remote address, username,
        // scheme, protocol, request URI, path, query, status, request length, response length,
        // user agent; duration prints -1 when stop was never called.
        return String.join("|", time, String.valueOf(duration == null ? -1 : duration), valueOf(method),
                valueOf(remoteAddress), valueOf(username), valueOf(scheme), valueOf(protocol), valueOf(requestUri),
                valueOf(path), valueOf(query), String.valueOf(status), String.valueOf(requestContentLength),
                String.valueOf(responseContentLength), valueOf(userAgent));
    }

    /**
     * Maps null to empty text so that no field prints "null".
     */
    private static String valueOf(String value) {
        return value == null ? "" : value;
    }
}
