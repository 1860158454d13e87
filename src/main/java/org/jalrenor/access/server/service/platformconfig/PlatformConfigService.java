/*
 * Contract for platform configs stored by key: single and batch updates and deletes, lookup by
 * exact key or by a LIKE pattern over keys, and a listing of configs to migrate.
 */
package org.jalrenor.access.server.service.platformconfig;

import java.util.List;
import java.util.Optional;

public interface PlatformConfigService {

    void updateConfiguration(PlatformConfigEntity config);

    void updateConfigurations(List<PlatformConfigEntity> configs);

    Optional<PlatformConfigEntity> getConfiguration(String configKey);

    void deleteConfiguration(String configKey);

    void deleteConfigurations(List<String> configKeys);

    /**
     * @param keyPattern a LIKE pattern: '%' matches any text, '_' any one character
     */
    List<PlatformConfigEntity> getConfigurationByKeysMatching(String keyPattern);

    List<PlatformConfigEntity> getConfigsToMigrate();
}
