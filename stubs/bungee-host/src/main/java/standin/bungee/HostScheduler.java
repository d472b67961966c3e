/*
 * Stand-in example host, playing a BungeeCord proxy's scheduler
 * (net.md_5.bungee.api.scheduler.TaskScheduler): a proxy has no main thread, so every task runs
 * on a pool of daemon threads, after its delay and, if repeating, again a period after each run
 * ends. Tasks have ids and owners and can be cancelled one by one or per plugin; a task that
 * throws is logged and keeps its schedule.
 */
package standin.bungee;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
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

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

final class HostScheduler implements TaskScheduler {

    private final Logger log;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(daemon("Scheduler Timer #"));
    private final ExecutorService pool = Executors.newCachedThreadPool(daemon("Task Thread #"));
    private final AtomicInteger ids = new AtomicInteger();
    private final Set<Task> tasks = ConcurrentHashMap.newKeySet();
    private final Unsafe unsafe = Plugin::getExecutorService;

    HostScheduler(Logger log) {
        this.log = log;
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
    void onPool(Runnable work) {
        pool.execute(work);
    }

    @Override
    public void cancel(int id) {
        for (Task task : tasks) {
            if (task.id == id) task.cancel();
        }
    }

    @Override
    public void cancel(ScheduledTask task) {
        task.cancel();
    }

    @Override
    public int cancel(Plugin plugin) {
        int cancelled = 0;
        for (Task task : tasks) {
            if (task.owner == plugin) {
                task.cancel();
                cancelled++;
            }
        }
        return cancelled;
    }

    @Override
    public ScheduledTask runAsync(Plugin owner, Runnable task) {
        return schedule(owner, task, 0, TimeUnit.MILLISECONDS);
    }

    @Override
    public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) {
        return schedule(owner, task, delay, 0, unit);
    }

    @Override
    public ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) {
        if (owner == null || task == null || unit == null) throw new NullPointerException("owner, task and unit");
        Task scheduled = new Task(ids.incrementAndGet(), owner, task, unit.toMillis(period));
        tasks.add(scheduled);
        scheduled.schedule(unit.toMillis(delay));
        return scheduled;
    }

    @Override
    public Unsafe unsafe() {
        return unsafe;
    }

    void shutdown() {
        for (Task task : tasks) task.cancel();
        timer.shutdownNow();
        pool.shutdown();
        try {
            pool.awaitTermination(3, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    private final class Task implements ScheduledTask {
        final int id;
        final Plugin owner;
        final Runnable work;
        final long periodMillis;
        volatile boolean cancelled;
        volatile ScheduledFuture<?> pending;

        Task(int id, Plugin owner, Runnable work, long periodMillis) {
            this.id = id;
            this.owner = owner;
            this.work = work;
            this.periodMillis = periodMillis;
        }

        void schedule(long delayMillis) {
            if (cancelled) return;
            try {
                if (delayMillis <= 0) {
                    pool.execute(this::runOnce);
                } else {
                    pending = timer.schedule(() -> {
                        if (!cancelled) pool.execute(this::runOnce);
                    }, delayMillis, TimeUnit.MILLISECONDS);
                }
            } catch (RejectedExecutionException stopping) {
                cancel();
            }
        }

        private void runOnce() {
            if (cancelled) return;
            try {
                work.run();
            } catch (Throwable failed) {
                log.log(Level.WARNING, "Task " + id + " of " + owner.getDescription().getName()
                        + " encountered an exception", failed);
            }
            if (periodMillis > 0) {
                schedule(periodMillis);
            } else {
                tasks.remove(this);
            }
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public Plugin getOwner() {
            return owner;
        }

        @Override
        public Runnable getTask() {
            return work;
        }

        @Override
        public void cancel() {
            cancelled = true;
            ScheduledFuture<?> future = pending;
            if (future != null) future.cancel(false);
            tasks.remove(this);
        }
    }
}
