/*
 * Turns a gRPC token search request into the internal TokenSearchFilter through a
 * MapStruct-generated Spring bean. The request filter becomes the pattern. The cursor comes either
 * from an encoded continue state or from a plain created value. The proto ordering becomes a
 * descending flag plus a column. projectKey is ignored here, so this mapping never fills it.
 */
package org.jalrenor.access.server.rpc.service;

import java.util.Base64;

import org.apache.logging.log4j.util.Strings;
import org.jalrenor.access.proto.generated.SearchTokenRequest;
import org.jalrenor.access.server.service.mapper.AccessCentralMapperConfig;
import org.jalrenor.access.server.service.token.ColumnOrder;
import org.jalrenor.access.server.service.token.OrderBy;
import org.jalrenor.access.server.service.token.SearchCursor;
import org.jalrenor.access.server.service.token.TokenSearchFilter;
import org.jalrenor.common.JsonUtils;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.ValueMapping;
import org.mapstruct.ValueMappings;

@Mapper(config = AccessCentralMapperConfig.class, uses = ProtoMapper.class, componentModel = "spring")
public interface ProtoSearchTokenMapper {

    @Mappings({
            @Mapping(source = "filter", target = "pattern"),
            @Mapping(expression = "java(mapCursor(request))", target = "cursor"),
            @Mapping(expression = "java(grpcOrderByToOrderBy(request.getOrderBy()))", target = "orderBy"),
            @Mapping(target = "projectKey", ignore = true)
    })
    TokenSearchFilter map(SearchTokenRequest request);

    /**
     * Picks the cursor source from the request's oneof case. A CONTINUE_STATE value is
     * Base64-decoded and read as JSON into a SearchCursor, and a blank one gives an empty cursor.
     * Every other case, including an unset oneof, uses getCursor() as the created value.
     */
    default SearchCursor mapCursor(SearchTokenRequest request) {
        if (request.getGetCursorCase().equals(SearchTokenRequest.GetCursorCase.CONTINUE_STATE)) {
            if (Strings.isBlank(request.getContinueState())) {
                return SearchCursor.builder().build();
            }
            return JsonUtils.getInstance().readValue(Base64.getDecoder().decode(request.getContinueState()), SearchCursor.class);
        }
        return SearchCursor.builder().created(request.getCursor()).build();
    }

    @Mappings({
            @Mapping(expression = "java(mapDescendingOrder(orderBy.getDirection()))", target = "descendingOrder"),
            @Mapping(expression = "java(mapOrderByCol(orderBy.getOrderByCol()))", target = "orderByCol"),
    })
    OrderBy grpcOrderByToOrderBy(org.jalrenor.access.proto.generated.OrderBy orderBy);

    /**
     * UNRECOGNIZED and REFRESHABLE both become null, so a search ordered by either has no
     * orderByCol. The remaining constants map by matching name.
     */
    @ValueMappings({
            @ValueMapping(source = "UNRECOGNIZED", target = "<NULL>"),
            @ValueMapping(source = "REFRESHABLE", target = "<NULL>")
    })
    ColumnOrder mapOrderByCol(org.jalrenor.access.proto.generated.OrderBy.ColumnOrder columnOrder);

    /**
     * Only DESC gives true. ASC, any other value and null all give false, because the check calls
     * equals on the constant and not on the argument.
     */
    default boolean mapDescendingOrder(org.jalrenor.access.proto.generated.OrderBy.Direction direction) {
        return org.jalrenor.access.proto.generated.OrderBy.Direction.DESC.equals(direction);
    }
}
