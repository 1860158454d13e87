/*
 * Keeps platform configs in memory by key and publishes a PlatformConfigUpdate application event
 * after each stored change. updateConfiguration uses optimistic versioning: the stored version
 * goes up by one on each write, and a caller that names a version must name the current one. Batch
 * methods loop over the single-item methods, so each item is applied and published on its own.
 * Reads return the stored entities, sorted by key for the list methods. Key-pattern queries turn a
 * SQL LIKE pattern into a regex through likeToRegex.
 */
package org.jalrenor.access.server.service.platformconfig;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.PlatformConfigUpdateType;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

/**
 * In-memory platform configs, keyed by config key. Every change is published as a
 * PlatformConfigUpdate for the config streams.
 */
@Slf4j
@Service
public class PlatformConfigServiceImpl implements PlatformConfigService {
    /**
     * A ConcurrentHashMap, so compute on one key runs atomically against other writers of that
     * key.
     */
    private final Map<String, PlatformConfigEntity> configs = new ConcurrentHashMap<>();
    private final ApplicationEventPublisher eventPublisher;

    public PlatformConfigServiceImpl(ApplicationEventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    @Override
    public void updateConfiguration(PlatformConfigEntity config) {
        // The version check and the replacement happen inside compute. If the exception is thrown
        // there, the mapping stays as it was and nothing is published.
        PlatformConfigEntity stored = configs.compute(config.getConfigKey(), (key, old) -> {
            // A missing key counts as version 0. A new key is therefore accepted only with version
            // 0 and is stored as version 1.
            long version = old == null ? 0 : old.getVersion();
            // Version 0 in the request skips the check (a blind overwrite). Example: stored
            // version 3; request version 3 or 0 is stored as 4; request version 2 throws
            // OutdatedConfigurationException.
            if (config.getVersion() != 0 && config.getVersion() != version) {
                throw new OutdatedConfigurationException("Configuration " + key + " is at version " + version
                        + ", not " + config.getVersion());
            }
            // The stored entity is a rebuilt copy with the new version, so later changes to the
            // caller's object do not reach the map.
            return config.toBuilder().version(version + 1).build();
        });
        // Publishing happens after compute returns, outside the per-key lock, and carries the
        // stored copy with its new version.
        publish(PlatformConfigUpdateType.UPDATE, stored);
    }

    @Override
    public void updateConfigurations(List<PlatformConfigEntity> configList) {
        // Items are not applied as one unit: if one fails its version check, the items before it
        // stay stored and published.
        configList.forEach(this::updateConfiguration);
    }

    @Override
    public Optional<PlatformConfigEntity> getConfiguration(String configKey) {
        return Optional.ofNullable(configs.get(configKey));
    }

    @Override
    public void deleteConfiguration(String configKey) {
        // Deleting a missing key does nothing and publishes no event.
        PlatformConfigEntity removed = configs.remove(configKey);
        if (removed != null) {
            publish(PlatformConfigUpdateType.DELETE, removed);
        }
    }

    @Override
    public void deleteConfigurations(List<String> configKeys) {
        configKeys.forEach(this::deleteConfiguration);
    }

    @Override
    public List<PlatformConfigEntity> getConfigurationByKeysMatching(String keyPattern) {
        // The pattern must match the whole key (matches, not find). Results are sorted by key.
        Pattern pattern = likeToRegex(keyPattern);
        return configs.values().stream()
                .filter(config -> pattern.matcher(config.getConfigKey()).matches())
                .sorted(Comparator.comparing(PlatformConfigEntity::getConfigKey))
                .toList();
    }

    @Override
    public List<PlatformConfigEntity> getConfigsToMigrate() {
        return configs.values().stream().sorted(Comparator.comparing(PlatformConfigEntity::getConfigKey)).toList();
    }

    private void publish(PlatformConfigUpdateType type, PlatformConfigEntity config) {
        log.debug("Platform config {}: {}", type, config.getConfigKey());
        eventPublisher.publishEvent(PlatformConfigUpdate.builder().type(type).config(config).build());
    }

    /**
     * Text between wildcards is quoted, so characters such as '.' or '*' in the pattern match
     * themselves. Example: "cfg.%" matches "cfg.a" but not "cfgXa". There is no escape character,
     * so '%' and '_' are always wildcards.
     */
    static Pattern likeToRegex(String likePattern) {
        StringBuilder regex = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (char c : likePattern.toCharArray()) {
            if (c == '%' || c == '_') {
                // The pending literal run is flushed before each wildcard: '%' becomes ".*" and
                // '_' becomes ".".
                regex.append(Pattern.quote(literal.toString())).append(c == '%' ? ".*" : ".");
                literal.setLength(0);
            } else {
                literal.append(c);
            }
        }
        regex.append(Pattern.quote(literal.toString()));
        // DOTALL lets both wildcards match line breaks inside a key as well.
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }
}
