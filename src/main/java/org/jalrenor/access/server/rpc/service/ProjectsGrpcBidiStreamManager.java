/*
 * Pushes project cache changes from Spring application events to clients on bidirectional gRPC
 * streams handled by GrpcBidiStreamManager. Single ProjectCacheChange events and
 * ProjectCacheChanges batches are both handed to the base class's distribute. The base class uses
 * map to turn each change into an AffectedProjectsResponse. It uses isKeepAlive to recognise the
 * keep-alive change given to the superclass constructor.
 */
package org.jalrenor.access.server.rpc.service;

import io.grpc.MethodDescriptor;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.proto.generated.AffectedProjectsResponse;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.metrics.providers.ConnectedObserverMetricsProvider;
import org.jalrenor.access.server.service.projects.ProjectCacheChange;
import org.jalrenor.access.server.service.projects.ProjectCacheChangeType;
import org.jalrenor.access.server.service.projects.ProjectCacheChanges;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class ProjectsGrpcBidiStreamManager extends
        GrpcBidiStreamManager<ProjectCacheChange, AffectedProjectsResponse> {

    private static final Logger log = LoggerFactory.getLogger(ProjectsGrpcBidiStreamManager.class);

    private final ProjectMapper mapper;

    protected ProjectsGrpcBidiStreamManager(ApplicationEventPublisher eventPublisher,
                                            ProjectMapper mapper,
                                            AuthorizationService authorizationService,
                                            MultiTenantService multiTenantService,
                                            ConnectedObserverMetricsProvider connectedObserverMetricsProvider) {
        // The keep-alive change built here is the one isKeepAlive recognises by its KEEP_ALIVE
        // type.
        super(eventPublisher, ProjectCacheChange.builder().type(ProjectCacheChangeType.KEEP_ALIVE).build(),
                authorizationService,
                multiTenantService);
        this.mapper = mapper;

        // Metrics for these streams are reported under "PROJECTS" with the BIDI_STREAMING method
        // type.
        connectedObserverMetricsProvider.register("PROJECTS", MethodDescriptor.MethodType.BIDI_STREAMING, this::getMetrics);
    }

    @Override
    @EventListener(ProjectCacheChange.class)
    public void eventListener(ProjectCacheChange entity) {
        log.debug("Cache change event `{}`", entity);
        distribute(entity);
    }

    @Override
    protected boolean isKeepAlive(ProjectCacheChange entity) {
        // The type alone decides, so any change of type KEEP_ALIVE counts, not only the instance
        // created in the constructor.
        return entity.getType().equals(ProjectCacheChangeType.KEEP_ALIVE);
    }

    @EventListener(ProjectCacheChanges.class)
    public void listenToMultipleCacheChanges(ProjectCacheChanges changes) {
        log.debug("Cache changes event `{}`", changes);
        // A null or empty batch is dropped after logging. A non-empty batch goes to distribute as
        // a whole list in a single call.
        if (CollectionUtils.isEmpty(changes.getChanges())) {
            log.debug("Empty cache changes; skipping");
            return;
        }
        distribute(changes.getChanges());
    }

    @Override
    protected AffectedProjectsResponse map(ProjectCacheChange entity) {
        // Conversion is delegated to ProjectMapper.toAffected.
        return mapper.toAffected(entity);
    }
}
