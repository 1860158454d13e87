/*
 * Exposes config reads, writes, deletions and a migration listing over gRPC. Each call is
 * forwarded unchanged, with its response observer, to PlatformConfigServiceDelegate. Unlike
 * RpcPlatformConfigResource, nothing here checks whether JFConfig is enabled, so these calls reach
 * the delegate whatever that setting is. This service also offers the batch setConfigs and
 * deleteConfigs calls and getMigratableConfigs.
 */
package org.jalrenor.access.server.rpc.service;

import io.grpc.stub.StreamObserver;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.proto.generated.ConfigMigrationRequest;
import org.jalrenor.access.proto.generated.ConfigMigrationResponse;
import org.jalrenor.access.proto.generated.ConfigModel;
import org.jalrenor.access.proto.generated.DeleteConfigRequest;
import org.jalrenor.access.proto.generated.DeleteConfigResponse;
import org.jalrenor.access.proto.generated.DeleteConfigsRequest;
import org.jalrenor.access.proto.generated.DeleteConfigsResponse;
import org.jalrenor.access.proto.generated.GetConfigByPatternRequest;
import org.jalrenor.access.proto.generated.GetConfigByPatternResponse;
import org.jalrenor.access.proto.generated.GetConfigRequest;
import org.jalrenor.access.proto.generated.PlatformConfigMigrationResourceGrpc;
import org.jalrenor.access.proto.generated.SetConfigResponse;
import org.jalrenor.access.proto.generated.SetConfigsRequest;
import org.jalrenor.access.proto.generated.SetConfigsResponse;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class RpcPlatformConfigMigrationResource extends PlatformConfigMigrationResourceGrpc.PlatformConfigMigrationResourceImplBase {

    private final PlatformConfigServiceDelegate platformConfigServiceDelegate;

    public RpcPlatformConfigMigrationResource(PlatformConfigServiceDelegate platformConfigServiceDelegate) {
        this.platformConfigServiceDelegate = platformConfigServiceDelegate;
    }

    /**
     * The observer is handed on untouched, so sending the response, completing or reporting errors
     * is left to the delegate.
     */
    public void setConfig(ConfigModel setConfigRequest, StreamObserver<SetConfigResponse> setResponseObserver) {
        platformConfigServiceDelegate.setConfig(setConfigRequest, setResponseObserver);
    }

    /**
     * Batch form of setConfig; the whole request goes to the delegate in one call rather than one
     * call per config.
     */
    public void setConfigs(SetConfigsRequest request, StreamObserver<SetConfigsResponse> responseObserver) {
        platformConfigServiceDelegate.setConfigs(request, responseObserver);
    }

    public void getConfig(GetConfigRequest getConfigRequest, StreamObserver<ConfigModel> getResponseObserver) {
        platformConfigServiceDelegate.getConfig(getConfigRequest, getResponseObserver);
    }

    public void deleteConfig(DeleteConfigRequest deleteConfigRequest,
                             StreamObserver<DeleteConfigResponse> deleteResponseObserver) {
        platformConfigServiceDelegate.deleteConfig(deleteConfigRequest, deleteResponseObserver);
    }

    /**
     * Batch form of deleteConfig, forwarded as a single request.
     */
    public void deleteConfigs(DeleteConfigsRequest request, StreamObserver<DeleteConfigsResponse> responseObserver) {
        platformConfigServiceDelegate.deleteConfigs(request, responseObserver);
    }

    public void getConfigByPattern(GetConfigByPatternRequest getConfigByPatternRequest,
                                   StreamObserver<GetConfigByPatternResponse> getByPatternResponseObserver) {
        platformConfigServiceDelegate.getConfigByPattern(getConfigByPatternRequest, getByPatternResponseObserver);
    }

    /**
     * The request's contents are ignored; the delegate receives only the observer and is asked for
     * every config to migrate.
     */
    public void getMigratableConfigs(ConfigMigrationRequest request,
                                     StreamObserver<ConfigMigrationResponse> responseObserver) {
        platformConfigServiceDelegate.getAllConfigsToMigrate(responseObserver);
    }
}
