package org.jalrenor.access.multitenant;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A semaphore whose permits are handed out as locks that are released at most once.
 */
public class MetricSemaphore {
    private final Semaphore semaphore;

    public MetricSemaphore(int permits) {
        this.semaphore = new Semaphore(permits);
    }

    /**
     * Never blocks: the lock says whether a permit was granted.
     */
    public Lock tryAcquire() {
        return new Lock(semaphore.tryAcquire());
    }

    /**
     * One permit, or none when it was not acquired.
     */
    public class Lock {
        private final boolean acquired;
        private final AtomicBoolean released = new AtomicBoolean();

        private Lock(boolean acquired) {
            this.acquired = acquired;
        }

        public boolean isAcquired() {
            return acquired;
        }

        public void release() {
            if (acquired && released.compareAndSet(false, true)) {
                semaphore.release();
            }
        }
    }
}
