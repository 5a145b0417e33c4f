/* Stand-in for the platform (not part of the permission module): one shared pool of daemon threads (it
   grows as needed, so a task may wait on tasks it submits). Each task runs with the RequestContext of
   the caller (or the one passed in) set on the worker thread, and the worker's context is cleared after. */
package kd.bos.base.common.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import kd.bos.context.RequestContext;

public final class PermThreadPools {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "perm-pool");
        t.setDaemon(true);
        return t;
    });

    private PermThreadPools() {
    }

    public static <T> Future<T> submit(Callable<T> task, PermTaskType type) {
        return submit(task, type, RequestContext.get());
    }

    public static <T> Future<T> submit(Callable<T> task, PermTaskType type, RequestContext ctx) {
        return POOL.submit(() -> {
            String name = Thread.currentThread().getName();
            Thread.currentThread().setName("perm-pool-" + type);
            RequestContext.set(ctx);
            try {
                return task.call();
            } finally {
                RequestContext.set(null);
                Thread.currentThread().setName(name);
            }
        });
    }

    /** Like submit, but returns null instead of throwing when the pool refuses the task. */
    public static <T> Future<T> trySubmit(Callable<T> task, PermTaskType type) {
        try {
            return submit(task, type);
        } catch (RejectedExecutionException e) {
            return null;
        }
    }

    public static void executeIncludeRequestContext(Runnable task, PermTaskType type) {
        submit(() -> {
            task.run();
            return null;
        }, type);
    }
}
