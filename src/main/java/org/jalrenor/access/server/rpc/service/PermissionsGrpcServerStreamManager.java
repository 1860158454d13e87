/*
 * Pushes permission-affecting changes to gRPC stream subscribers through the inherited
 * GrpcServerStreamManager. Entities either arrive as AffectedEntities application events or are
 * derived from SecurityChanges events, and both paths end in distribute. map supplies the
 * per-entity conversion to the wire response. A KEEP_ALIVE entity built once in the constructor is
 * handed to the base class.
 */
package org.jalrenor.access.server.rpc.service;

import org.jalrenor.access.common.AffectedEntitiesType;
import org.jalrenor.access.proto.generated.AffectedEntitiesResponse;
import org.jalrenor.access.server.service.affected.entities.AffectedEntities;
import org.jalrenor.access.server.service.affected.entities.AffectedEntitiesExtractor;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.security.SecurityChanges;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class PermissionsGrpcServerStreamManager extends GrpcServerStreamManager<AffectedEntities, AffectedEntitiesResponse> {

    private final AffectedEntitiesMapper affectedEntitiesMapper;
    private final AccessInternalConfigurationService configurationService;

    public PermissionsGrpcServerStreamManager(ApplicationEventPublisher eventPublisher,
                                              AffectedEntitiesMapper affectedEntitiesMapper,
                                              AuthorizationService authorizationService,
                                              AccessInternalConfigurationService configurationService) {
        // The keep-alive entity is created once here and holds nothing but its type.
        super(eventPublisher, AffectedEntities.builder().type(AffectedEntitiesType.KEEP_ALIVE).build(),
                authorizationService);
        this.affectedEntitiesMapper = affectedEntitiesMapper;
        this.configurationService = configurationService;
    }

    /**
     * AffectedEntities events that are already computed are forwarded unchanged to distribute.
     */
    @Override
    @EventListener(AffectedEntities.class)
    public void eventListener(AffectedEntities entity) {
        distribute(entity);
    }

    /**
     * The configuration is read on every event, so a change to the
     * invalidate-all-user-groups-on-user-update flag applies from the next SecurityChanges event
     * on.
     */
    @EventListener(SecurityChanges.class)
    public void publishPermissionsAffectedEvent(SecurityChanges securityChanges) {
        AffectedEntities affectedEntities = AffectedEntitiesExtractor.extractAffectedEntities(securityChanges,
                configurationService.getConfiguration()
                        .getSecurity()
                        .getAffectedEntityExtractor()
                        .getInvalidateAllUserGroupsOnUserUpdate());
        // A null result from the extractor means there is nothing to send, so distribute is
        // skipped.
        if (affectedEntities == null) {
            return;
        }
        distribute(affectedEntities);
    }

    /**
     * Converts through AffectedEntitiesMapper into the proto AffectedEntitiesResponse.
     */
    @Override
    protected AffectedEntitiesResponse map(AffectedEntities entity) {
        return affectedEntitiesMapper.toAffectedEntitiesResponse(entity);
    }

}
