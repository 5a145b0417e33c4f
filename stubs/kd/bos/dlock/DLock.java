/* Stand-in for the platform (not part of the permission module): a named lock, in-process. All DLocks
   of one name share one lock, so they exclude each other across threads. unlock() and close() release
   only what this DLock acquired; close() releases all of it. */
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public final class DLock implements AutoCloseable {
    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();
    private final ReentrantLock lock;
    private int held;

    private DLock(ReentrantLock lock) {
        this.lock = lock;
    }

    public static DLock create(String lockName) {
        return new DLock(LOCKS.computeIfAbsent(lockName, n -> new ReentrantLock()));
    }

    public void lock() {
        lock.lock();
        held++;
    }

    public boolean tryLock(long timeoutMillis) {
        try {
            if (lock.tryLock(Math.max(timeoutMillis, 0), TimeUnit.MILLISECONDS)) {
                held++;
                return true;
            }
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public void unlock() {
        if (held > 0 && lock.isHeldByCurrentThread()) {
            held--;
            lock.unlock();
        }
    }

    @Override
    public void close() {
        while (held > 0 && lock.isHeldByCurrentThread()) {
            unlock();
        }
    }
}
