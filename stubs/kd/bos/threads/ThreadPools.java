/**
 * Stand-in for the platform's kd.bos.threads.ThreadPools: real executors. Every task runs with a copy of the
 * submitting thread's RequestContext. Pools are unbounded (threads made on demand, daemon), so tasks that
 * wait on other tasks of the same pool cannot starve; the size arguments are names only. Running tasks are
 * counted so that stub.Session.awaitPoolTasks can wait for them.
 */
package kd.bos.threads;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

public final class ThreadPools {
    private static final Object LOCK = new Object();
    private static int pending;
    private static final ContextExecutor ONCE = new ContextExecutor("executeOnce");

    private ThreadPools() {
    }

    public static ExecutorService newCachedExecutorService(String name, int coreSize, int maxSize) {
        return new ContextExecutor(name);
    }

    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
        return new ThreadPool(new ContextExecutor(name));
    }

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool(new ContextExecutor(name));
    }

    /** Runs the task once on a pool thread. */
    public static void executeOnce(String name, Runnable task) {
        ONCE.execute(task);
    }

    /** Stand-in support: waits until no pool task is queued or running, at most timeoutMillis; true if idle. */
    public static boolean awaitIdle(long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (LOCK) {
            while (pending > 0) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    LOCK.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return true;
        }
    }

    private static void changePending(int delta) {
        synchronized (LOCK) {
            pending += delta;
            LOCK.notifyAll();
        }
    }

    /** An executor that hands each task the caller's context and counts it while it is pending. */
    static final class ContextExecutor extends AbstractExecutorService {
        private final ExecutorService delegate;

        ContextExecutor(final String name) {
            final AtomicInteger seq = new AtomicInteger();
            this.delegate = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, name + "-" + seq.incrementAndGet());
                t.setDaemon(true);
                return t;
            });
        }

        @Override
        public void execute(final Runnable task) {
            final RequestContext ctx = RequestContext.get().copy();
            changePending(1);
            try {
                delegate.execute(() -> {
                    RequestContext.set(ctx);
                    try {
                        task.run();
                    } finally {
                        RequestContext.set(null);
                        changePending(-1);
                    }
                });
            } catch (RejectedExecutionException e) {
                changePending(-1);
                throw e;
            }
        }

        @Override
        public void shutdown() {
            delegate.shutdown();
        }

        @Override
        public List<Runnable> shutdownNow() {
            List<Runnable> never = delegate.shutdownNow();
            changePending(-never.size());
            return never;
        }

        @Override
        public boolean isShutdown() {
            return delegate.isShutdown();
        }

        @Override
        public boolean isTerminated() {
            return delegate.isTerminated();
        }

        @Override
        public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
            return delegate.awaitTermination(timeout, unit);
        }
    }
}
