/*
 * Sends sync changes to peer servers over gRPC and is active only under the grpc profile. It keeps
 * one GrpcClient per server id, with both trust flags on, created and initialised on first use
 * from the server's host:port string. Each change becomes a Retryable that posts it to the peer's
 * sync service. On a gRPC failure that peer's client is removed and shut down; transient status
 * codes become RetryException and other codes are rethrown.
 */
package org.jalrenor.access.server.rpc.client.grpc;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.jalrenor.access.server.model.Server;
import org.jalrenor.access.server.rest.resource.system.sync.SyncChangeModel;
import org.jalrenor.access.server.rpc.common.KeyPairProvider;
import org.jalrenor.access.server.service.sync.SyncChange;
import org.jalrenor.access.server.service.sync.SyncServiceCommunicationHandler;
import org.jalrenor.common.RetryException;
import org.jalrenor.common.Retryable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@SuppressWarnings("rawtypes")
@Component("grpc-sync-handler")
@Profile("grpc")
public class GrpcSyncServiceCommunicationHandler implements SyncServiceCommunicationHandler<GrpcResponse, SyncChange> {

	private static final Logger log = LoggerFactory.getLogger(GrpcSyncServiceCommunicationHandler.class);

	/**
	 * Keyed by server id; entries come from addClient or are created lazily, and are removed after
	 * any gRPC failure.
	 */
	private Map<String, GrpcClient> clients = new ConcurrentHashMap<>();

	private final KeyPairProvider keyProvider;

    @Autowired
	public GrpcSyncServiceCommunicationHandler(KeyPairProvider keyProvider) {
		this.keyProvider = keyProvider;
	}
		
	/**
	 * Replaces any client already stored for the id. A stored client is used as it is, since init
	 * is called only on clients this class creates itself.
	 */
	public void addClient(String serverId, GrpcClient client) {
		clients.put(serverId, client);
	}

	@Override
	public Retryable<GrpcResponse> getRetryableFunc(final SyncChange data, Server server) {
		// The client is resolved on each run, so a run after a failure gets a new one.
		return handleGrpcInvocationException(() -> 
			getGrpcClient(server).invokeService(null, "sync", SyncChangeModel.fromSyncChange(data), Boolean.class)
			, server);
	}



	private GrpcClient getGrpcClient(Server server) {
		return clients.computeIfAbsent(server.getId(), key -> {
			// Expects host:port; for example, peer-a:9443 gives host peer-a and port 9443. A value
			// without a colon throws ArrayIndexOutOfBoundsException, a non-numeric port throws
			// NumberFormatException, and in both cases nothing is cached.
			String[] hostDetails = server.getGrpcInfo().split(":");
            GrpcClient client = new GrpcClient(hostDetails[0], Integer.parseInt(hostDetails[1]), true, true, keyProvider);
            client.init();
            // Logged inside computeIfAbsent before the new entry is stored, so the size shown
            // excludes it.
            log.debug("Inserting grpc channel for " + server.getId() + ". Size before is: " + clients.size());
            return client;
        });
	}
	
	/**
	 * The Retryable wraps the Boolean result in GrpcResponse. It catches only
	 * StatusRuntimeException, so other exceptions pass through without evicting the client.
	 */
	private Retryable<GrpcResponse> handleGrpcInvocationException(Supplier<Boolean> grpcInvocation, Server server) {
		return () -> {
            try {
				return new GrpcResponse(grpcInvocation.get());
            } catch (StatusRuntimeException e) {
                // The evicted client's channel is shut down; the next run builds a new one.
                GrpcClient evicted = clients.remove(server.getId());
                if (evicted != null) {
                    try {
                        // Waits up to about five seconds for the old channel before the status is
                        // examined.
                        evicted.shutdown();
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                    }
                }
                Status status = e.getStatus();
                switch (status.getCode()) {
                    // Only transient errors will be retried.
                    case ABORTED:
                    case DATA_LOSS:
                    case DEADLINE_EXCEEDED:
                    case FAILED_PRECONDITION:
                    case INTERNAL:
                    case RESOURCE_EXHAUSTED:
                    case UNAVAILABLE:
                        throw new RetryException("Couldn't publish changes to another access peer [" + server.getGrpcInfo() + "]. Status code: " + status.getCode() + ". " + status.getDescription());
                    // Any other code is rethrown as it is, including UNKNOWN from an undecodable
                    // response and INVALID_ARGUMENT from an unencodable request.
                    default:
                        throw e;
                }
            }
        };
	}



}
