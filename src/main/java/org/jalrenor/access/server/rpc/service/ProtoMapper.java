/*
 * MapStruct helper methods that unwrap the protobuf StringValue and Int64Value wrappers into plain
 * Java values.
 */
package org.jalrenor.access.server.rpc.service;

import com.google.protobuf.Int64Value;
import com.google.protobuf.StringValue;

import org.mapstruct.Mapper;

@Mapper(componentModel = "spring")
public interface ProtoMapper {

    default String stringValueToString(StringValue stringValue) {
        // A null wrapper maps to null instead of the wrapper's default empty or zero value.
        if (stringValue == null) {
            return null;
        }
        return stringValue.getValue();
    }

    default Long longValueToLong(Int64Value longValue) {
        if (longValue == null) {
            return null;
        }
        return longValue.getValue();
    }
}
