/*
 * Declares MapStruct conversions from the protobuf License and Subscription enums to the server's
 * product and subscription types, exposed as a Spring bean.
 */
package org.jalrenor.access.server.rpc.service.validator;

import org.jalrenor.access.proto.generated.License;
import org.jalrenor.access.proto.generated.Subscription;
import org.jalrenor.access.server.rpc.service.ProtoMapper;
import org.jalrenor.access.server.service.license.Product;
import org.jalrenor.common.platform.subscription.SubscriptionType;
import org.mapstruct.Mapper;
import org.mapstruct.ValueMapping;

@Mapper(uses = {ProtoMapper.class}, componentModel = "spring")
public interface ProtoLicenseMapper {

    // A license value unknown to this build maps to OSS instead of failing.
    @ValueMapping(target = "OSS", source = "UNRECOGNIZED")
    Product.Type fromGrpcType(License license);

    // An unknown subscription value maps to NONE.
    @ValueMapping(target = "NONE", source = "UNRECOGNIZED")
    SubscriptionType fromGrpcSubscription(Subscription subscription);

}
