// Stand-in for the host platform: a lock by name shared by the whole process (one holder at a
// time, not re-entrant); close releases it if this instance holds it.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class DLock implements AutoCloseable {

    private static final Map<String, Semaphore> LOCKS = new ConcurrentHashMap<>();

    private final Semaphore semaphore;
    private boolean held;

    private DLock(Semaphore semaphore) {
        this.semaphore = semaphore;
    }

    public static DLock create(String key) {
        return new DLock(LOCKS.computeIfAbsent(key, k -> new Semaphore(1)));
    }

    /** Waits up to the given milliseconds for the lock; true when it was acquired. */
    public synchronized boolean tryLock(long timeoutMillis) {
        if (held) {
            return true;
        }
        try {
            held = semaphore.tryAcquire(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return held;
    }

    @Override
    public synchronized void close() {
        if (held) {
            held = false;
            semaphore.release();
        }
    }
}
