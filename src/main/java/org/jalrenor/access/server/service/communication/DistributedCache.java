package org.jalrenor.access.server.service.communication;

public interface DistributedCache {

    void put(DistributedCacheType type, String key, Object value);

    boolean isCachedLocally(DistributedCacheType type, String key);

    /**
     * @return the removed value, or null when the key was not cached
     */
    Object removeValueLocally(DistributedCacheType type, String key);

    boolean removeKeyLocally(DistributedCacheType type, String key);
}
