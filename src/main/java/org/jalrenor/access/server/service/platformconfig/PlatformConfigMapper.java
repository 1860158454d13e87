/*
 * Converts between PlatformConfigEntity and the generated ConfigModel message and wraps an update
 * in an AffectedConfigsResponse, building each new object field by field.
 */
package org.jalrenor.access.server.service.platformconfig;

import org.jalrenor.access.common.PlatformConfigUpdateType;
import org.jalrenor.access.proto.generated.AffectedConfigsResponse;
import org.jalrenor.access.proto.generated.ConfigModel;
import org.jalrenor.access.proto.generated.ConfigUpdateType;
import org.springframework.stereotype.Component;

/**
 * Maps platform configs and their updates between the stored form and the gRPC messages.
 */
@Component
public class PlatformConfigMapper {

    /**
     * Generated message getters never return null, so a value sent out as empty comes back as an
     * empty string, not null.
     */
    public PlatformConfigEntity modelToEntity(ConfigModel model) {
        return PlatformConfigEntity.builder()
                .configKey(model.getConfigKey())
                .value(model.getValue())
                .version(model.getVersion())
                .build();
    }

    public ConfigModel entityToModel(PlatformConfigEntity entity) {
        // A protobuf builder rejects null strings, so a null value is sent as empty.
        return ConfigModel.newBuilder()
                .setConfigKey(entity.getConfigKey())
                .setValue(entity.getValue() == null ? "" : entity.getValue())
                .setVersion(entity.getVersion())
                .build();
    }

    public AffectedConfigsResponse updateToConfigResponse(PlatformConfigUpdate update) {
        // Only KEEP_ALIVE keeps its type; every other update type is sent as UPDATE.
        AffectedConfigsResponse.Builder builder = AffectedConfigsResponse.newBuilder()
                .setType(update.getType() == PlatformConfigUpdateType.KEEP_ALIVE
                        ? ConfigUpdateType.KEEP_ALIVE : ConfigUpdateType.UPDATE);
        // A null config leaves the configuration field unset in the response.
        if (update.getConfig() != null) {
            builder.setConfiguration(entityToModel(update.getConfig()));
        }
        return builder.build();
    }
}
