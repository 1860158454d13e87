/*
 * Translates between the generated gRPC enums and the common-package enums: actions in one
 * direction, resource types in both. The list and set overloads walk their input and hand each
 * element to the single-value toResourceType, so they share its null and placeholder handling.
 * Generated placeholder values become null. Common types with no gRPC value become
 * NO_RESOURCE_TYPE, which comes back as null, so those types do not survive a round trip.
 */
package org.jalrenor.access.server.rpc.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jalrenor.access.common.Action;
import org.jalrenor.access.proto.generated.ResourceType;
import org.springframework.stereotype.Component;

@Component
public class GrpcPermissionsEnumsMapperImpl implements GrpcPermissionsEnumsMapper {

    @Override
    public Action toAction(org.jalrenor.access.proto.generated.Action action) {
        // A null action gives null.
        if (action == null) {
            return null;
        }

        Action action1;

        switch (action) {
            // UNRECOGNIZED, which protobuf uses for a wire number the generated enum does not
            // know, and NO_ACTION both yield null. Callers must handle null for them as well as
            // for a null input.
            case UNRECOGNIZED:
                action1 = null;
                break;
            case NO_ACTION:
                action1 = null;
                break;
            case READ:
                action1 = Action.READ;
                break;
            case ANNOTATE:
                action1 = Action.ANNOTATE;
                break;
            case DEPLOY:
                action1 = Action.DEPLOY;
                break;
            case DELETE:
                action1 = Action.DELETE;
                break;
            case MANAGE:
                action1 = Action.MANAGE;
                break;
            case MANAGE_XRAY_MD:
                action1 = Action.MANAGE_XRAY_MD;
                break;
            case MANAGE_WATCHES:
                action1 = Action.MANAGE_WATCHES;
                break;
            case DISTRIBUTE:
                action1 = Action.DISTRIBUTE;
                break;
            case MANAGE_POLICIES:
                action1 = Action.MANAGE_POLICIES;
                break;
            case TRIGGER:
                action1 = Action.TRIGGER;
                break;
            // A generated constant with no case here, for example one added to the schema later,
            // throws IllegalArgumentException instead of silently becoming null.
            default:
                throw new IllegalArgumentException("Unexpected enum constant: " + action);
        }

        return action1;
    }

    @Override
    public List<org.jalrenor.access.common.ResourceType> toResourceTypes(List<ResourceType> generatedResourceTypes) {
        // A null list gives null, not an empty list.
        if (generatedResourceTypes == null) {
            return null;
        }

        // The result is presized and keeps the input's order and length, including null entries
        // for placeholders. For example, [REPO, NO_RESOURCE_TYPE] becomes [REPO, null].
        List<org.jalrenor.access.common.ResourceType> list = new ArrayList<org.jalrenor.access.common.ResourceType>( generatedResourceTypes.size() );
        for (ResourceType resourceType : generatedResourceTypes) {
            list.add(toResourceType(resourceType));
        }

        return list;
    }

    @Override
    public Collection<org.jalrenor.access.common.ResourceType> toResourceTypes(Set<ResourceType> generatedResourceTypes) {
        if (generatedResourceTypes == null) {
            return null;
        }

        Collection<org.jalrenor.access.common.ResourceType> collection = new ArrayList<org.jalrenor.access.common.ResourceType>( generatedResourceTypes.size() );
        for (ResourceType resourceType : generatedResourceTypes) {
            collection.add(toResourceType(resourceType));
        }

        return collection;
    }

    @Override
    public org.jalrenor.access.common.ResourceType toResourceType(ResourceType generatedResourceType) {
        // A null input gives null, as in the collection overloads, which call this per element.
        if (generatedResourceType == null) {
            return null;
        }

        org.jalrenor.access.common.ResourceType resourceType;

        switch (generatedResourceType) {
            // The two placeholder values, UNRECOGNIZED and NO_RESOURCE_TYPE, both map to null
            // rather than throwing.
            case UNRECOGNIZED:
                resourceType = null;
                break;
            case NO_RESOURCE_TYPE:
                resourceType = null;
                break;
            case REPO:
                resourceType = org.jalrenor.access.common.ResourceType.REPO;
                break;
            case BUILD:
                resourceType = org.jalrenor.access.common.ResourceType.BUILD;
                break;
            case RELEASE_BUNDLE:
                resourceType = org.jalrenor.access.common.ResourceType.RELEASE_BUNDLE;
                break;
            case DESTINATION:
                resourceType = org.jalrenor.access.common.ResourceType.DESTINATION;
                break;
            case POLICY:
                resourceType = org.jalrenor.access.common.ResourceType.POLICY;
                break;
            case PIPELINE_SOURCE:
                resourceType = org.jalrenor.access.common.ResourceType.PIPELINE_SOURCE;
                break;
            case PIPELINE_INTEGRATION:
                resourceType = org.jalrenor.access.common.ResourceType.PIPELINE_INTEGRATION;
                break;
            case PIPELINE_NODE_POOL:
                resourceType = org.jalrenor.access.common.ResourceType.PIPELINE_NODE_POOL;
                break;
            case XRAY_SOURCE:
                resourceType = org.jalrenor.access.common.ResourceType.XRAY_SOURCE;
                break;
            case ARTIFACT:
                resourceType = org.jalrenor.access.common.ResourceType.ARTIFACT;
                break;
            // Any generated constant not listed throws IllegalArgumentException. In the collection
            // overloads, this aborts the whole conversion.
            default:
                throw new IllegalArgumentException("Unexpected enum constant: " + generatedResourceType);
        }

        return resourceType;
    }

    @Override
    public ResourceType toResourceType(org.jalrenor.access.common.ResourceType resourceType) {
        // A null common type gives null, not NO_RESOURCE_TYPE.
        if ( resourceType == null ) {
            return null;
        }

        ResourceType resourceType1;

        switch ( resourceType ) {
            // Types with no gRPC counterpart are sent as NO_RESOURCE_TYPE. That value maps back to
            // null, not to them.
            case SERVICE:
            case USER:
            case GROUP:
            case PERMISSION:
            case CLEANUP_POLICY:
            case ARCHIVE_POLICY:
            case RESTORE_POLICY:
            case GITHUB_REPO:
                resourceType1 = ResourceType.NO_RESOURCE_TYPE;
                break;
            case REPO:
                resourceType1 = ResourceType.REPO;
                break;
            case BUILD:
                resourceType1 = ResourceType.BUILD;
                break;
            case RELEASE_BUNDLE:
                resourceType1 = ResourceType.RELEASE_BUNDLE;
                break;
            case DESTINATION:
                resourceType1 = ResourceType.DESTINATION;
                break;
            case POLICY:
                resourceType1 = ResourceType.POLICY;
                break;
            case PIPELINE_SOURCE:
                resourceType1 = ResourceType.PIPELINE_SOURCE;
                break;
            case PIPELINE_INTEGRATION:
                resourceType1 = ResourceType.PIPELINE_INTEGRATION;
                break;
            case PIPELINE_NODE_POOL:
                resourceType1 = ResourceType.PIPELINE_NODE_POOL;
                break;
            case XRAY_SOURCE:
                resourceType1 = ResourceType.XRAY_SOURCE;
                break;
            case ARTIFACT:
                resourceType1 = ResourceType.ARTIFACT;
                break;
            // A common constant missing from both groups of cases throws IllegalArgumentException.
            // A new common type must be added either to the NO_RESOURCE_TYPE group or to a direct
            // mapping.
            default:
                throw new IllegalArgumentException("Unexpected enum constant: " + resourceType);
        }

        return resourceType1;
    }
}
