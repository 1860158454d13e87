/*
 * Contract for named locks taken with a staleness window and released by their owner.
 */
package org.jalrenor.access.server.service.lock;

public interface DistributedLockService {

    void acquire(LockEntity lock, long lockStaleDurationMillis);

    void release(String lockName, String owner);
}
