/*
 * Stand-in example host part, shared by the example hosts' schedulers: the tasks behind their
 * scheduler APIs. A timer thread waits out each delay and a pool of daemon threads runs the tasks
 * (a task bound to a host's main thread runs there instead); a repeating task is scheduled again a
 * period after each run ends. Tasks have ids and owners and can be cancelled one by one or per
 * owner; a task that throws is logged and keeps its schedule.
 */
package standin.common;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/** The tasks of one scheduler, owned by plugins of type O. */
public final class Tasks<O> {

    private final Logger log;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(daemon("Scheduler Timer #"));
    private final ExecutorService pool;
    private final AtomicInteger ids = new AtomicInteger();
    private final Set<Task<O>> tasks = ConcurrentHashMap.newKeySet();

    /** The pool's threads are named poolThreads and a number, e.g. "Task Thread #1". */
    public Tasks(Logger log, String poolThreads) {
        this.log = log;
        this.pool = Executors.newCachedThreadPool(daemon(poolThreads));
    }

    private static ThreadFactory daemon(String name) {
        AtomicInteger count = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, name + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    /** Runs host work on the pool (not a plugin task). */
    public void onPool(Runnable work) {
        pool.execute(work);
    }

    /** Starts the task after the delay and returns it. */
    public <T extends Task<O>> T start(T task, long delayMillis) {
        tasks.add(task);
        task.schedule(delayMillis);
        return task;
    }

    public void cancel(int id) {
        for (Task<O> task : tasks) {
            if (task.id == id) task.cancel();
        }
    }

    /** Cancels every task of the owner; returns how many there were. */
    public int cancel(O owner) {
        int cancelled = 0;
        for (Task<O> task : tasks) {
            if (task.owner == owner) {
                task.cancel();
                cancelled++;
            }
        }
        return cancelled;
    }

    /** Cancels every task, stops the timer and waits a little for running tasks. */
    public void shutdown() {
        for (Task<O> task : tasks) task.cancel();
        timer.shutdownNow();
        pool.shutdown();
        try {
            pool.awaitTermination(3, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    /** One task; a host's subclass adds its scheduler API's view of it. */
    public abstract static class Task<O> {
        protected final int id;
        protected final O owner;
        protected final Runnable work;
        private final Tasks<O> tasks;
        private final Executor mainThread;
        private final long periodMillis;
        private volatile boolean cancelled;
        private volatile ScheduledFuture<?> pending;

        /** mainThread: where each run goes, or null for the pool; periodMillis: 0 runs once. */
        protected Task(Tasks<O> tasks, O owner, Runnable work, Executor mainThread, long periodMillis) {
            this.id = tasks.ids.incrementAndGet();
            this.tasks = tasks;
            this.owner = owner;
            this.work = work;
            this.mainThread = mainThread;
            this.periodMillis = periodMillis;
        }

        /** The warning logged, with the exception, when a run throws. */
        protected abstract String failure();

        void schedule(long delayMillis) {
            if (cancelled) return;
            if (delayMillis <= 0) {
                dispatch();
                return;
            }
            try {
                pending = tasks.timer.schedule(this::dispatch, delayMillis, TimeUnit.MILLISECONDS);
            } catch (RejectedExecutionException stopping) {
                cancel();
            }
        }

        private void dispatch() {
            if (cancelled) return;
            try {
                (mainThread != null ? mainThread : tasks.pool).execute(this::runOnce);
            } catch (RejectedExecutionException stopping) {
                cancel();
            }
        }

        private void runOnce() {
            if (cancelled) return;
            try {
                work.run();
            } catch (Throwable failed) {
                tasks.log.log(Level.WARNING, failure(), failed);
            }
            if (periodMillis > 0) {
                schedule(periodMillis);
            } else {
                tasks.tasks.remove(this);
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
            ScheduledFuture<?> future = pending;
            if (future != null) future.cancel(false);
            tasks.tasks.remove(this);
        }
    }
}
