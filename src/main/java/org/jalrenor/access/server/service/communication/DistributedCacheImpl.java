/*
 * Keeps entries in this node's memory only, in one concurrent map per cache type, created on first
 * use. The two remove methods differ only in returning the old value or whether there was one.
 */
package org.jalrenor.access.server.service.communication;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

/**
 * This node's part of the distributed caches: one in-memory map per cache type.
 */
@Service
public class DistributedCacheImpl implements DistributedCache {
    /**
     * The nested concurrent maps reject null keys and values with NullPointerException.
     */
    private final Map<DistributedCacheType, Map<String, Object>> caches = new ConcurrentHashMap<>();

    @Override
    public void put(DistributedCacheType type, String key, Object value) {
        cache(type).put(key, value);
    }

    @Override
    public boolean isCachedLocally(DistributedCacheType type, String key) {
        return cache(type).containsKey(key);
    }

    @Override
    public Object removeValueLocally(DistributedCacheType type, String key) {
        return cache(type).remove(key);
    }

    @Override
    public boolean removeKeyLocally(DistributedCacheType type, String key) {
        return cache(type).remove(key) != null;
    }

    private Map<String, Object> cache(DistributedCacheType type) {
        // computeIfAbsent makes concurrent first uses of a type share one map.
        return caches.computeIfAbsent(type, t -> new ConcurrentHashMap<>());
    }
}
