/*
 * Serves the internal high-availability gRPC calls that peer nodes use to replay sync changes and
 * to check or remove entries in this node's distributed cache. Every handler first runs the same
 * caller check: the caller must pass assertService and hold the "internal-sync" scope. Each
 * handler then converts the proto request into the server's own types and delegates to SyncService
 * or DistributedCache. The cache handlers wrap their work in GrpcResponseUtils.respond, while sync
 * writes its empty reply to the observer directly.
 */
package org.jalrenor.access.server.rpc.service;

import io.grpc.stub.StreamObserver;

import java.util.Collections;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.rpc.generated.CachedKeyExistRequest;
import org.jalrenor.access.server.rpc.generated.CachedKeyExistResponse;
import org.jalrenor.access.server.rpc.generated.DistributionCacheType;
import org.jalrenor.access.server.rpc.generated.HaSyncResourceGrpc;
import org.jalrenor.access.server.rpc.generated.RemoveCachedKeyRequest;
import org.jalrenor.access.server.rpc.generated.RemoveCachedKeyResponse;
import org.jalrenor.access.server.rpc.generated.RemoveCachedValueRequest;
import org.jalrenor.access.server.rpc.generated.RemoveCachedValueResponse;
import org.jalrenor.access.server.rpc.generated.ServerResponse;
import org.jalrenor.access.server.rpc.generated.SyncRequest;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.communication.DistributedCache;
import org.jalrenor.access.server.service.communication.DistributedCacheType;
import org.jalrenor.app.server.service.communication.sync.SyncChange;
import org.jalrenor.app.server.service.communication.sync.SyncChangeType;
import org.jalrenor.app.server.service.communication.sync.SyncService;
import org.jalrenor.common.JsonUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class HaSyncResource extends HaSyncResourceGrpc.HaSyncResourceImplBase {

    private final SyncService syncService;
    private final AuthorizationService authorizationService;
    private final DistributedCache distributedCache;

    @Autowired
    public HaSyncResource(SyncService syncService, AuthorizationService authorizationService,
                          DistributedCache distributedCache) {
        this.syncService = syncService;
        this.authorizationService = authorizationService;
        this.distributedCache = distributedCache;
    }

    /**
     * Applies one replicated change and acknowledges it with an empty ServerResponse. If the scope
     * check or the apply step throws, the exception leaves this method before onNext, so no reply
     * is written here.
     */
    @Override
    public void sync(SyncRequest request, StreamObserver<ServerResponse> responseObserver) {
        assertInternalSync();
        syncService.applyChangeOnServer(toSyncChange(request));
        responseObserver.onNext(ServerResponse.newBuilder().build());
        responseObserver.onCompleted();
    }

    /**
     * Both checks must pass: the caller must satisfy assertService and also hold the internal-sync
     * scope.
     */
    private void assertInternalSync() {
        authorizationService.assertService();
        authorizationService.assertLoggedInHasAnyScope(Collections.singletonList("internal-sync"));
    }

    /**
     * The data field is optional in the request; when it is absent, the change carries null
     * instead of the proto's default value.
     */
    private SyncChange toSyncChange(SyncRequest request) {
        return new SyncChange(new SyncChangeType(request.getChangeType()),
                request.getChangeTimestamp(),
                request.hasData() ? request.getData().getValue() : null);
    }

    /**
     * Reports whether the key is cached locally in the chosen cache type. An unmapped cache type
     * throws inside respond before the cache is touched.
     */
    @Override
    public void isCachedKeyExist(CachedKeyExistRequest request, StreamObserver<CachedKeyExistResponse> responseObserver) {
        GrpcResponseUtils.respond(responseObserver, () -> {
            assertInternalSync();
            boolean keyExist = distributedCache.isCachedLocally(toCachedType(request.getType()), request.getKey());
            return CachedKeyExistResponse.newBuilder().setExist(keyExist).build();
        });
    }

    /**
     * Only two proto cache types have a server counterpart. Any other constant falls to the
     * default branch and throws IllegalArgumentException.
     */
    private DistributedCacheType toCachedType(DistributionCacheType type) {
        return switch (type) {
            case JFROG_CLIENT_LOGIN -> DistributedCacheType.JFROG_CLIENT_LOGIN;
            case JFROG_SAML_REQUEST_ID -> DistributedCacheType.JFROG_SAML_REQUEST_ID;
            default -> throw new IllegalArgumentException("Unknown cache type");
        };
    }

    /**
     * When the key is missing, the cache returns null and the default response goes back with
     * value unset. Otherwise the removed object is serialized to a JSON string.
     */
    @Override
    public void removeCachedValue(RemoveCachedValueRequest request,
                                  StreamObserver<RemoveCachedValueResponse> responseObserver) {
        GrpcResponseUtils.respond(responseObserver, () -> {
            assertInternalSync();
            Object value = distributedCache.removeValueLocally(toCachedType(request.getType()), request.getKey());
            if (value == null) return RemoveCachedValueResponse.getDefaultInstance();
            return RemoveCachedValueResponse.newBuilder()
                    .setValue(JsonUtils.getInstance().valueToString(value))
                    .build();
        });
    }

    /**
     * Returns the flag reported by removeKeyLocally for whether the key was dropped from the local
     * cache.
     */
    @Override
    public void removeCachedKey(RemoveCachedKeyRequest request, StreamObserver<RemoveCachedKeyResponse> responseObserver) {
        GrpcResponseUtils.respond(responseObserver, () -> {
            assertInternalSync();
            boolean removed = distributedCache.removeKeyLocally(toCachedType(request.getType()), request.getKey());
            return RemoveCachedKeyResponse.newBuilder().setRemoved(removed).build();
        });
    }

}
