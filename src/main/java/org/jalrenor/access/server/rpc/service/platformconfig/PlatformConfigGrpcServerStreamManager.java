/*
 * Bridges Spring application events carrying platform configuration updates to gRPC server
 * streams. Each published PlatformConfigUpdate reaches eventListener, which passes it unchanged to
 * the inherited distribute. The base class calls map to turn an update into the
 * AffectedConfigsResponse sent on the wire.
 */
package org.jalrenor.access.server.rpc.service.platformconfig;

import org.jalrenor.access.common.PlatformConfigUpdateType;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.proto.generated.AffectedConfigsResponse;
import org.jalrenor.access.server.rpc.service.GrpcServerStreamManager;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.platformconfig.PlatformConfigMapper;
import org.jalrenor.access.server.service.platformconfig.PlatformConfigUpdate;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class PlatformConfigGrpcServerStreamManager extends GrpcServerStreamManager<PlatformConfigUpdate, AffectedConfigsResponse> {
    private final PlatformConfigMapper mapper;

    public PlatformConfigGrpcServerStreamManager(ApplicationEventPublisher eventPublisher,
                                                 PlatformConfigMapper mapper,
                                                 AuthorizationService authorizationService,
                                                 MultiTenantService multiTenantService) {
        // The base class receives a prebuilt update whose only set field is the KEEP_ALIVE type,
        // together with the event publisher and the authorization and tenant services.
        super(eventPublisher, PlatformConfigUpdate.builder().type(PlatformConfigUpdateType.KEEP_ALIVE).build(),
                authorizationService, multiTenantService);
        this.mapper = mapper;
    }

    @Override
    @EventListener(PlatformConfigUpdate.class)
    public void eventListener(PlatformConfigUpdate entity) {
        // Spring calls this for every PlatformConfigUpdate published in the context, and no
        // filtering happens here.
        distribute(entity);
    }

    @Override
    protected AffectedConfigsResponse map(PlatformConfigUpdate platformConfigUpdate) {
       // Conversion is delegated entirely to the injected mapper.
       return mapper.updateToConfigResponse(platformConfigUpdate);
    }
}
