/*
 * Relays project cache changes from Spring application events to connected gRPC stream clients.
 * Single ProjectCacheChange events and ProjectCacheChanges batches both go through eventListener,
 * which hands each change to the inherited distribute. The inherited stream logic calls map, which
 * turns a change into an AffectedProjectsResponse through the injected ProjectMapper.
 */
package org.jalrenor.access.server.rpc.service;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.proto.generated.AffectedProjectsResponse;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.projects.ProjectCacheChange;
import org.jalrenor.access.server.service.projects.ProjectCacheChangeType;
import org.jalrenor.access.server.service.projects.ProjectCacheChanges;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Listens to Project changes event and distributes them down the stream between connected
 * clients.
 */
@Slf4j
@Component
public class ProjectsGrpcServerStreamManger extends GrpcServerStreamManager<ProjectCacheChange, AffectedProjectsResponse> {

    ProjectMapper mapper;

    public ProjectsGrpcServerStreamManger(ApplicationEventPublisher eventPublisher,
                                          ProjectMapper mapper,
                                          AuthorizationService authorizationService) {
        // A change of type KEEP_ALIVE is built once here and handed to the base constructor, along
        // with the event publisher and the authorization service.
        super(eventPublisher, ProjectCacheChange.builder().type(ProjectCacheChangeType.KEEP_ALIVE).build(), authorizationService);
        this.mapper = mapper;
    }

    @Override
    @EventListener(ProjectCacheChange.class)
    public void eventListener(ProjectCacheChange entity) {
        log.debug("Cache change event `{}`", entity);
        distribute(entity);
    }

    @EventListener(ProjectCacheChanges.class)
    public void listenToMultipleCacheChanges(ProjectCacheChanges changes) {
        // to support multiple cache changes in a single event
        log.debug("Cache changes event `{}`", changes);
        // A null or empty list returns early, so a batch with no changes distributes nothing.
        if (CollectionUtils.isEmpty(changes.getChanges())) {
            log.debug("Empty cache changes; skipping");
            return;
        }
        // Each change is sent through eventListener in list order, so batched changes are logged
        // and distributed exactly like single change events.
        changes.getChanges().forEach(this::eventListener);
    }

    @Override
    protected AffectedProjectsResponse map(ProjectCacheChange entity) {
        return mapper.toAffected(entity);
    }
}
