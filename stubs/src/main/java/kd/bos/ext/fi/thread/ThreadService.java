// Stand-in for the host platform: runs tasks on a pool per task type; the pool thread runs with a
// copy of the given request context (or of the submitting thread's).
package kd.bos.ext.fi.thread;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

public class ThreadService {

    private static final Map<TaskType, ExecutorService> POOLS = new ConcurrentHashMap<>();

    public static <T> Future<T> submit(Callable<T> task, TaskType type) {
        return submit(task, type, RequestContext.get());
    }

    public static <T> Future<T> submit(Callable<T> task, TaskType type, RequestContext context) {
        return pool(type).submit(() -> {
            bind(context);
            return task.call();
        });
    }

    public static void execute(Runnable task, TaskType type, RequestContext context) {
        pool(type).execute(() -> {
            bind(context);
            task.run();
        });
    }

    private static void bind(RequestContext context) {
        if (context != null) {
            RequestContext.copyAndSet(context);
        }
    }

    private static ExecutorService pool(TaskType type) {
        return POOLS.computeIfAbsent(type, t -> {
            AtomicInteger n = new AtomicInteger();
            return Executors.newCachedThreadPool(r -> {
                Thread thread = new Thread(r, t.name().toLowerCase() + "-" + n.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            });
        });
    }
}
