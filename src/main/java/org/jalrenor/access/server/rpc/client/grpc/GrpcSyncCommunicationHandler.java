package org.jalrenor.access.server.rpc.client.grpc;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.jalrenor.access.server.model.Server;
import org.jalrenor.access.server.rpc.common.KeyPairProvider;
import org.jalrenor.access.server.service.communication.sync.SyncCommunicationHandler;
import org.jalrenor.app.sync.SyncChange;
import org.jalrenor.common.RetryException;
import org.jalrenor.common.Retryable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * A procedure for implementing Sync over grpc:
 *
 * 1. On sync request: create a grpc channel and insert it into map
 * 2. On failure - remove the grpc channel
 */
@Component("grpc-sync-handler")
@Profile("grpc")
public class GrpcSyncCommunicationHandler implements SyncCommunicationHandler<SyncChange, GrpcResponse> {
    private static final Logger log = LoggerFactory.getLogger(GrpcSyncCommunicationHandler.class);

    private final Map<String, GrpcClient> clients;

    private final KeyPairProvider keyProvider;

    @Autowired
    public GrpcSyncCommunicationHandler(KeyPairProvider keyProvider) {
        clients = new ConcurrentHashMap<>();
        this.keyProvider = keyProvider;
    }

    /**
     * Replaces any client already registered for this id.
     */
    public void addClient(String serverId, GrpcClient client) {
        clients.put(serverId, client);
    }

    @Override
    public Retryable<GrpcResponse> getRetryableFunc(SyncChange data, Server server) {
        // The client is resolved on each run of the returned Retryable, so a run after a failure
        // has removed it from the map gets a new one.
        return handleGrpcInvocationException(
                () -> getGrpcClient(server).invokeService(null, "sync", data, Boolean.class),
                server);
    }

    private GrpcClient getGrpcClient(Server server) {
        // Keeps one client per server id, and creation and init run only when none is present.
        // getGrpcInfo must be host:port, e.g. "peer:8081" gives host "peer" and port 8081. A
        // malformed value throws, and nothing is cached.
        return clients.computeIfAbsent(server.getId(), key -> {
            String[] hostDetails = server.getGrpcInfo().split(":");
            GrpcClient client = new GrpcClient(hostDetails[0], Integer.parseInt(hostDetails[1]), true, true, keyProvider);
            client.init();
            log.debug("Inserting grpc channel for " + server.getId() + ". Size before is: " + clients.size());
            return client;
        });
    }

    private Retryable<GrpcResponse> handleGrpcInvocationException(Supplier<Boolean> grpcInvocation, Server server) {
        return () -> {
            try {
                return new GrpcResponse(grpcInvocation.get());
            } catch (StatusRuntimeException e) {
                // Every gRPC failure evicts the cached client and shuts its channel down, retryable
                // or not, so the next run builds a new channel.
                GrpcClient evicted = clients.remove(server.getId());
                if (evicted != null) {
                    try {
                        evicted.shutdown();
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                    }
                }
                Status status = e.getStatus();
                switch (status.getCode()) {
                    // Transient, typically temporary without intervention
                    case ABORTED:
                    case DATA_LOSS:
                    case DEADLINE_EXCEEDED:
                    case FAILED_PRECONDITION:
                    case INTERNAL:
                    case RESOURCE_EXHAUSTED:
                    case UNAVAILABLE:
                        // RetryException marks these codes for another attempt.
                        throw new RetryException("Couldn't publish changes to another access peer [" +
                                server.getGrpcInfo() + "]. Status code: " + status.getCode() + ". " + status.getDescription());
                    default:
                        // Any other status is not retried; let the exception be handled on a higher level
                        throw e;
                }
            }
        };
    }
}
