package org.jalrenor.access.server.service.lock;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.service.lock.exception.LockAlreadyAcquiredException;
import org.springframework.stereotype.Service;

/**
 * In-memory locks, keyed by lock name. A lock older than the stale duration given on acquire may
 * be taken over by another owner; its owner may take it again at any time.
 */
@Slf4j
@Service
public class DistributedLockServiceImpl implements DistributedLockService {
    private final Map<String, LockEntity> locks = new ConcurrentHashMap<>();

    @Override
    public void acquire(LockEntity lock, long lockStaleDurationMillis) {
        locks.compute(lock.getLockName(), (name, held) -> {
            if (held != null && !Objects.equals(held.getOwner(), lock.getOwner())
                    && lock.getModified() - held.getModified() < lockStaleDurationMillis) {
                throw new LockAlreadyAcquiredException(
                        String.format("Lock '%s' is already acquired by another owner", name));
            }
            return lock;
        });
        log.debug("Lock '{}' acquired by '{}'", lock.getLockName(), lock.getOwner());
    }

    @Override
    public void release(String lockName, String owner) {
        locks.computeIfPresent(lockName, (name, held) -> {
            if (!Objects.equals(held.getOwner(), owner)) {
                log.debug("Lock '{}' is not held by '{}', not released", name, owner);
                return held;
            }
            log.debug("Lock '{}' released by '{}'", name, owner);
            return null;
        });
    }
}
