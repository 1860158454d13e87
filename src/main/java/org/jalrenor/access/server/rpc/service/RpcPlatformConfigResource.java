/*
 * Serves platform config get, set, delete, pattern lookup and change subscriptions over gRPC, but
 * only while JFConfig is disabled. Every call goes through setErrorInResObserverIfJfconfigEnabled.
 * That method either fails the observer with UNAVAILABLE or hands it to
 * PlatformConfigServiceDelegate, or to the stream manager for subscriptions. Subscribers are
 * wrapped in FilteringStreamObserver, so update messages reach them only when the config key
 * contains one of the keys they asked for.
 */
package org.jalrenor.access.server.rpc.service;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.proto.generated.AffectedConfigsResponse;
import org.jalrenor.access.proto.generated.ConfigModel;
import org.jalrenor.access.proto.generated.ConfigUpdateType;
import org.jalrenor.access.proto.generated.DeleteConfigRequest;
import org.jalrenor.access.proto.generated.DeleteConfigResponse;
import org.jalrenor.access.proto.generated.GetConfigByPatternRequest;
import org.jalrenor.access.proto.generated.GetConfigByPatternResponse;
import org.jalrenor.access.proto.generated.GetConfigRequest;
import org.jalrenor.access.proto.generated.OnConfigAffectedRequest;
import org.jalrenor.access.proto.generated.PlatformConfigResourceGrpc;
import org.jalrenor.access.proto.generated.SetConfigResponse;
import org.jalrenor.access.server.rpc.service.platformconfig.PlatformConfigGrpcServerStreamManager;
import org.jalrenor.access.server.service.jfconfig.JFConfigService;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class RpcPlatformConfigResource extends PlatformConfigResourceGrpc.PlatformConfigResourceImplBase {

    private final PlatformConfigGrpcServerStreamManager streamManager;
    private final JFConfigService jfConfigService;
    private final PlatformConfigServiceDelegate platformConfigServiceDelegate;

    public RpcPlatformConfigResource(PlatformConfigGrpcServerStreamManager streamManager,
                                     PlatformConfigServiceDelegate platformConfigServiceDelegate,
                                     JFConfigService jfConfigService) {
        this.platformConfigServiceDelegate = platformConfigServiceDelegate;
        this.streamManager = streamManager;
        this.jfConfigService = jfConfigService;
    }

    public void setConfig(ConfigModel request, StreamObserver<SetConfigResponse> responseObserver) {
        setErrorInResObserverIfJfconfigEnabled(responseObserver,
                resObs -> platformConfigServiceDelegate.setConfig(request, resObs));
    }

    public void getConfig(GetConfigRequest request, StreamObserver<ConfigModel> responseObserver) {
        setErrorInResObserverIfJfconfigEnabled(responseObserver,
                resObs -> platformConfigServiceDelegate.getConfig(request, resObs));
    }

    public void deleteConfig(DeleteConfigRequest request, StreamObserver<DeleteConfigResponse> responseObserver) {
        setErrorInResObserverIfJfconfigEnabled(responseObserver,
                resObs -> platformConfigServiceDelegate.deleteConfig(request, resObs));
    }

    public void getConfigByPattern(GetConfigByPatternRequest request,
                                   StreamObserver<GetConfigByPatternResponse> responseObserver) {
        setErrorInResObserverIfJfconfigEnabled(responseObserver,
                resObs -> platformConfigServiceDelegate.getConfigByPattern(request, resObs));
    }

    public void onConfigAffected(OnConfigAffectedRequest onConfigAffectedRequest,
                                 StreamObserver<AffectedConfigsResponse> responseObserver) {
        // The requested keys are copied into a set, and the wrapper is what gets registered, so
        // the manager pushes into the filter and the filter forwards to the client.
        setErrorInResObserverIfJfconfigEnabled(responseObserver,
                resObs -> streamManager.subscribe(new FilteringStreamObserver(resObs,
                        new HashSet<>(onConfigAffectedRequest.getRelevantKeysList()))));
    }

    /**
     * The flag is read on every call rather than once at construction. Subscriptions opened while
     * it was disabled are not closed by this check.
     */
    private <T extends StreamObserver> void setErrorInResObserverIfJfconfigEnabled(T res,
                                                                                   Consumer<T> delegateToPlatformService) {
        if (jfConfigService.isJFConfigEnabled()) {
            // onError ends the call with UNAVAILABLE, and the return keeps the delegate from
            // writing to an observer that has already failed.
            res.onError(Status.UNAVAILABLE.withDescription("JFConfig is enabled, no handler for " +
                    "access rpc platform config resource").asRuntimeException());
            return;
        }
        delegateToPlatformService.accept(res);
    }

    @AllArgsConstructor
    private static class FilteringStreamObserver implements StreamObserver<AffectedConfigsResponse> {

        private final StreamObserver<AffectedConfigsResponse> wrapped;
        private final Set<String> relevantKeys;

        @Override
        public void onNext(AffectedConfigsResponse affectedConfigsResponse) {
            // Forwarded when the message is not an UPDATE, when no keys were requested, or when
            // the config key contains any requested key as a substring. With keys {"mail"}, key
            // "mail.smtp.host" passes and "ldap.url" is dropped. If the map chain yields null,
            // orElse(true) forwards the message.
            if (isSystemMessage(affectedConfigsResponse) || relevantKeys.isEmpty() ||
                    relevantKeys.stream().anyMatch(relevantKey -> Optional.of(affectedConfigsResponse)
                            .map(AffectedConfigsResponse::getConfiguration)
                            .map(ConfigModel::getConfigKey)
                            .map(configKey -> configKey.contains(relevantKey))
                            .orElse(true))) {
                wrapped.onNext(affectedConfigsResponse);
            }
        }

        @Override
        public void onError(Throwable throwable) {
            wrapped.onError(throwable);
        }

        @Override
        public void onCompleted() {
            wrapped.onCompleted();
        }

        private boolean isSystemMessage(AffectedConfigsResponse affectedConfigsResponse) {
            // Every type other than UPDATE counts as a system message and bypasses the key filter.
            return affectedConfigsResponse.getType() != ConfigUpdateType.UPDATE;
        }

    }
}
