/*
 * Converts a gRPC token search request into the service-layer TokenSearchFilter. It copies the
 * filter text, limit and revocable flag directly, hands cursor extraction to mapCursor, and builds
 * ordering through grpcOrderByToOrderBy. That method in turn uses mapDescendingOrder for the
 * direction and mapOrderByCol for the column. A null input at any level yields null rather than an
 * empty object.
 */
package org.jalrenor.access.server.rpc.service;

import org.jalrenor.access.proto.generated.SearchTokenRequest;
import org.jalrenor.access.server.service.token.ColumnOrder;
import org.jalrenor.access.server.service.token.OrderBy;
import org.jalrenor.access.server.service.token.TokenSearchFilter;
import org.springframework.stereotype.Component;

@Component
public class ProtoSearchTokenMapperImpl implements ProtoSearchTokenMapper {

    @Override
    public TokenSearchFilter map(SearchTokenRequest request) {
        // A null request produces a null filter, not an empty one, so callers must handle null.
        if ( request == null ) {
            return null;
        }

        TokenSearchFilter.TokenSearchFilterBuilder tokenSearchFilter = TokenSearchFilter.builder();

        tokenSearchFilter.pattern( request.getFilter() );
        tokenSearchFilter.limit( request.getLimit() );
        tokenSearchFilter.onlyRevocable( request.getOnlyRevocable() );

        // mapCursor receives the whole request rather than one field, so it can read whichever
        // parts it needs.
        tokenSearchFilter.cursor( mapCursor(request) );
        // If grpcOrderByToOrderBy returns null, the built filter carries no ordering.
        tokenSearchFilter.orderBy( grpcOrderByToOrderBy( request.getOrderBy() ) );

        return tokenSearchFilter.build();
    }

    @Override
    public OrderBy grpcOrderByToOrderBy(org.jalrenor.access.proto.generated.OrderBy orderBy) {
        if ( orderBy == null ) {
            return null;
        }

        OrderBy.OrderByBuilder orderBy1 = OrderBy.builder();

        orderBy1.descendingOrder( mapDescendingOrder( orderBy.getDirection() ) );
        orderBy1.orderByCol( mapOrderByCol( orderBy.getOrderByCol() ) );

        return orderBy1.build();
    }

    @Override
    public ColumnOrder mapOrderByCol(org.jalrenor.access.proto.generated.OrderBy.ColumnOrder columnOrder) {
        if ( columnOrder == null ) {
            return null;
        }

        ColumnOrder column;

        switch ( columnOrder ) {
            // UNRECOGNIZED and REFRESHABLE both map to a null column instead of failing; for
            // example, a client sending REFRESHABLE gets an OrderBy whose orderByCol is null.
            case UNRECOGNIZED: column = null;
            break;
            case REFRESHABLE: column = null;
            break;
            case ISSUED_AT: column = ColumnOrder.ISSUED_AT;
            break;
            case TOKEN_ID: column = ColumnOrder.TOKEN_ID;
            break;
            case ISSUER: column = ColumnOrder.ISSUER;
            break;
            case SUBJECT: column = ColumnOrder.SUBJECT;
            break;
            case EXPIRY: column = ColumnOrder.EXPIRY;
            break;
            // Any constant without a case here throws IllegalArgumentException, so a new proto
            // column needs its own case before requests can use it.
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + columnOrder );
        }

        return column;
    }
}
