/**
 * Stand-in for the platform's kd.bos.threads.ThreadPools: real executors. Every task runs with a copy of the
 * submitting thread's RequestContext. Pools are unbounded (threads made on demand, daemon), so tasks that
 * wait on other tasks of the same pool cannot starve; the size arguments are names only. Running tasks are
 * counted by the call (the "round") that submitted them, so that stub.Session.awaitPoolTasks waits for the
 * tasks its call started and not for the long waits of earlier calls.
 */
package kd.bos.threads;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

public final class ThreadPools {
    private static final Object LOCK = new Object();
    private static long round;
    private static final Map<Long, Integer> PENDING = new HashMap<>();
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

    /**
     * Stand-in support: waits until no task submitted in this round is queued or running, at most timeoutMillis,
     * then starts the next round; true if they all finished.
     */
    public static boolean awaitIdle(long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (LOCK) {
            try {
                while (PENDING.containsKey(round)) {
                    long left = end - System.currentTimeMillis();
                    if (left <= 0) {
                        return false;
                    }
                    LOCK.wait(left);
                }
                return true;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            } finally {
                round++;
            }
        }
    }

    private static long changePending(long taskRound, int delta) {
        synchronized (LOCK) {
            int left = PENDING.getOrDefault(taskRound, 0) + delta;
            if (left > 0) {
                PENDING.put(taskRound, left);
            } else {
                PENDING.remove(taskRound);
            }
            LOCK.notifyAll();
            return taskRound;
        }
    }

    private static long currentRound() {
        synchronized (LOCK) {
            return round;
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
            final Counted counted = new Counted(changePending(currentRound(), 1), ctx, task);
            try {
                delegate.execute(counted);
            } catch (RejectedExecutionException e) {
                changePending(counted.round, -1);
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
            for (Runnable task : never) {
                changePending(((Counted) task).round, -1);
            }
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

    /** A task with the caller's context, counted in the round that submitted it until it ends. */
    private static final class Counted implements Runnable {
        private final long round;
        private final RequestContext ctx;
        private final Runnable task;

        Counted(long round, RequestContext ctx, Runnable task) {
            this.round = round;
            this.ctx = ctx;
            this.task = task;
        }

        @Override
        public void run() {
            RequestContext.set(ctx);
            try {
                task.run();
            } finally {
                RequestContext.set(null);
                changePending(round, -1);
            }
        }
    }
}
