/*
 * Converts a server-side AffectedEntities value into the gRPC AffectedEntitiesResponse message. It
 * copies the permission ids, user names and group names into the message's repeated fields, and
 * translates the type through mapType. A null input yields null. A null list is skipped, so that
 * field of the response stays empty.
 */
package org.jalrenor.access.server.rpc.service;

import org.jalrenor.access.proto.generated.AffectedEntitiesResponse;
import org.jalrenor.access.proto.generated.AffectedEntitiesType;
import org.jalrenor.access.server.service.affected.entities.AffectedEntities;
import org.springframework.stereotype.Component;

@Component
public class AffectedEntitiesMapperImpl implements AffectedEntitiesMapper {

    @Override
    public AffectedEntitiesResponse toAffectedEntitiesResponse(AffectedEntities affectedEntities) {
        // A null input gives a null response, not an empty message.
        if ( affectedEntities == null ) {
            return null;
        }

        AffectedEntitiesResponse.Builder affectedEntitiesResponse = AffectedEntitiesResponse.newBuilder();

        // Each list is null-checked on its own, so one absent list does not block the others.
        // Elements are added one at a time in the list's iteration order.
        if ( affectedEntities.getPermissionIds() != null ) {
            for ( String permissionId : affectedEntities.getPermissionIds() ) {
                affectedEntitiesResponse.addPermissionIds( permissionId );
            }
        }
        if ( affectedEntities.getUserNames() != null ) {
            for ( String userName : affectedEntities.getUserNames() ) {
                affectedEntitiesResponse.addUserNames( userName );
            }
        }
        if ( affectedEntities.getGroupNames() != null ) {
            for ( String groupName : affectedEntities.getGroupNames() ) {
                affectedEntitiesResponse.addGroupNames( groupName );
            }
        }
        // mapType never returns null: it returns a constant or throws. So the builder always gets
        // a type, INVALIDATE when none was set.
        affectedEntitiesResponse.setType( mapType( affectedEntities.getType() ) );

        return affectedEntitiesResponse.build();
    }

    @Override
    public AffectedEntitiesType mapType(org.jalrenor.access.common.AffectedEntitiesType type) {
        // A missing type defaults to INVALIDATE rather than staying unset.
        if ( type == null ) {
            return AffectedEntitiesType.INVALIDATE;
        }

        AffectedEntitiesType affectedEntitiesType;

        switch ( type ) {
            case INVALIDATE:
                affectedEntitiesType = AffectedEntitiesType.INVALIDATE;
                break;
            case FULL_INVALIDATION:
                affectedEntitiesType = AffectedEntitiesType.FULL_INVALIDATION;
                break;
            case KEEP_ALIVE:
                affectedEntitiesType = AffectedEntitiesType.KEEP_ALIVE;
                break;
            // A constant of the common enum with no case here throws IllegalArgumentException, so
            // the response build fails.
            default:
                throw new IllegalArgumentException( "Unexpected enum constant: " + type );
        }

        return affectedEntitiesType;
    }
}
