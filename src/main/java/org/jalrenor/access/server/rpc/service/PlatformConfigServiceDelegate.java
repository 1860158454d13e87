/*
 * Serves the platform configuration gRPC calls for setting, reading, deleting and listing
 * configuration entries, and for exporting configurations to migrate. Each method passes a lambda
 * to GrpcResponseUtils, which delivers the result to the observer: respond takes one message and
 * respondStream takes a list. In every lambda the service-admin check runs first, before any read
 * or write through PlatformConfigService. PlatformConfigMapper converts between the proto
 * ConfigModel and the service's entity form in both directions.
 */
package org.jalrenor.access.server.rpc.service;

import io.grpc.stub.StreamObserver;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.proto.generated.ConfigMigrationResponse;
import org.jalrenor.access.proto.generated.ConfigModel;
import org.jalrenor.access.proto.generated.DeleteConfigRequest;
import org.jalrenor.access.proto.generated.DeleteConfigResponse;
import org.jalrenor.access.proto.generated.DeleteConfigsRequest;
import org.jalrenor.access.proto.generated.DeleteConfigsResponse;
import org.jalrenor.access.proto.generated.GetConfigByPatternRequest;
import org.jalrenor.access.proto.generated.GetConfigByPatternResponse;
import org.jalrenor.access.proto.generated.GetConfigRequest;
import org.jalrenor.access.proto.generated.SetConfigResponse;
import org.jalrenor.access.proto.generated.SetConfigsRequest;
import org.jalrenor.access.proto.generated.SetConfigsResponse;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.platformconfig.PlatformConfigMapper;
import org.jalrenor.access.server.service.platformconfig.PlatformConfigService;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class PlatformConfigServiceDelegate {
    private final PlatformConfigService platformConfigService;
    private final PlatformConfigMapper platformConfigMapper;
    private final AuthorizationService authorizationService;

    public PlatformConfigServiceDelegate(PlatformConfigService platformConfigService,
                                         PlatformConfigMapper platformConfigMapper,
                                         AuthorizationService authorizationService) {
        this.platformConfigService = platformConfigService;
        this.platformConfigMapper = platformConfigMapper;
        this.authorizationService = authorizationService;
    }

    /**
     * Converts the proto model to an entity and stores it. The reply is an empty message, so the
     * caller learns only success or failure.
     */
    void setConfig(ConfigModel request, StreamObserver<SetConfigResponse> responseObserver) {
        GrpcResponseUtils.respond(responseObserver, () -> {
            authorizationService.assertServiceAdmin();
            platformConfigService.updateConfiguration(platformConfigMapper.modelToEntity(request));
            return SetConfigResponse.getDefaultInstance();
        });
    }

    /**
     * Every entry is converted first and then handed to the service as one list, in request order.
     */
    void setConfigs(SetConfigsRequest request, StreamObserver<SetConfigsResponse> responseObserver) {
        GrpcResponseUtils.respond(responseObserver, () -> {
            authorizationService.assertServiceAdmin();
            platformConfigService.updateConfigurations(request.getConfigsList().stream()
                    .map(platformConfigMapper::modelToEntity)
                    .toList());
            return SetConfigsResponse.getDefaultInstance();
        });
    }

    /**
     * A missing key is not an error. It is logged at debug level and answered with the default,
     * empty ConfigModel.
     */
    void getConfig(GetConfigRequest request, StreamObserver<ConfigModel> responseObserver) {
        GrpcResponseUtils.respond(responseObserver, () -> {
            authorizationService.assertServiceAdmin();
            return platformConfigService
                    .getConfiguration(request.getConfigKey())
                    .map(platformConfigMapper::entityToModel)
                    .orElseGet(() -> {
                        log.debug("key not found [{}]", request.getConfigKey());
                        return ConfigModel.getDefaultInstance();
                    });
        });
    }

    /**
     * Deletes a single key. The reply is always the empty default message, so it gives no sign of
     * whether the key existed.
     */
    public void deleteConfig(DeleteConfigRequest request, StreamObserver<DeleteConfigResponse> responseObserver) {
        GrpcResponseUtils.respond(responseObserver, () -> {
            authorizationService.assertServiceAdmin();
            platformConfigService.deleteConfiguration(request.getConfigKey());
            return DeleteConfigResponse.getDefaultInstance();
        });
    }

    public void deleteConfigs(DeleteConfigsRequest request, StreamObserver<DeleteConfigsResponse> responseObserver) {
        GrpcResponseUtils.respond(responseObserver, () -> {
            authorizationService.assertServiceAdmin();
            platformConfigService.deleteConfigurations(request.getConfigKeyList());
            return DeleteConfigsResponse.getDefaultInstance();
        });
    }

    /**
     * Each * in the key pattern becomes % before the lookup, so "ui.*" becomes "ui.%". Other
     * characters, including any % already present, pass through unchanged. All matches are
     * converted and returned in one response message.
     */
    public void getConfigByPattern(GetConfigByPatternRequest request, StreamObserver<GetConfigByPatternResponse> responseObserver) {
        GrpcResponseUtils.respond(responseObserver, () -> {
            authorizationService.assertServiceAdmin();
            List<ConfigModel> configurations = platformConfigService
                    .getConfigurationByKeysMatching(request.getKeyPattern().replaceAll("\\*", "%"))
                    .stream()
                    .map(platformConfigMapper::entityToModel)
                    .toList();
            return GetConfigByPatternResponse.newBuilder().addAllConfigs(configurations).build();
        });
    }

    /**
     * Runs the same lookup as getConfigByPattern, but builds the whole converted list first and
     * hands it to respondStream for a reply that is a stream of ConfigModel messages.
     */
    public void getConfigByPatternStream(GetConfigByPatternRequest request, StreamObserver<ConfigModel> responseObserver) {
        GrpcResponseUtils.respondStream(responseObserver, () -> {
            authorizationService.assertServiceAdmin();
            return platformConfigService
                    .getConfigurationByKeysMatching(request.getKeyPattern().replaceAll("\\*", "%"))
                    .stream()
                    .map(platformConfigMapper::entityToModel)
                    .toList();
        });
    }

    /**
     * Gathers every configuration the service reports for migration into one response message.
     * getAllConfigsToMigrateInStream runs the same query for a streamed reply.
     */
    public void getAllConfigsToMigrate(StreamObserver<ConfigMigrationResponse> responseObserver) {
        GrpcResponseUtils.respond(responseObserver, () -> {
            authorizationService.assertServiceAdmin();
            List<ConfigModel> configModels = platformConfigService.getConfigsToMigrate().stream()
                    .map(platformConfigMapper::entityToModel)
                    .toList();

            return ConfigMigrationResponse.newBuilder()
                    .addAllConfigs(configModels)
                    .build();
        });
    }

    public void getAllConfigsToMigrateInStream(StreamObserver<ConfigModel> responseObserver) {
        GrpcResponseUtils.respondStream(responseObserver, () -> {
            authorizationService.assertServiceAdmin();
            return platformConfigService.getConfigsToMigrate().stream()
                    .map(platformConfigMapper::entityToModel)
                    .toList();
        });
    }
}
