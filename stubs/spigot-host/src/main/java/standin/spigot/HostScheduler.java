/*
 * Stand-in example host, playing a Spigot server's scheduler (org.bukkit.scheduler.BukkitScheduler):
 * sync tasks run on the host's main thread, which works through a queue (console lines, joins and
 * plugin tasks alike), async tasks on a pool of daemon threads. Delays and periods are in ticks
 * of 50 ms; a repeating task is scheduled again after each run. A task that throws is logged
 * and, if repeating, keeps its schedule.
 */
package standin.spigot;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class HostScheduler implements BukkitScheduler {

    static final long TICK_MILLIS = 50;

    private final Logger log;
    private final BlockingQueue<Runnable> mainQueue = new LinkedBlockingQueue<>();
    private final ScheduledExecutorService timer =
            Executors.newSingleThreadScheduledExecutor(daemon("Scheduler Timer #"));
    private final ExecutorService async = Executors.newCachedThreadPool(daemon("Async Task Thread #"));
    private final AtomicInteger ids = new AtomicInteger();
    private final Set<Task> tasks = ConcurrentHashMap.newKeySet();
    private volatile Thread mainThread;

    HostScheduler(Logger log) {
        this.log = log;
    }

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        AtomicInteger count = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, name + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    /** Runs the main thread's queue until running turns false. */
    void runMainThread(BooleanSupplier running) {
        mainThread = Thread.currentThread();
        while (running.getAsBoolean()) {
            Runnable next;
            try {
                next = mainQueue.poll(TICK_MILLIS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException stopped) {
                return;
            }
            if (next == null) continue;
            try {
                next.run();
            } catch (Throwable failed) {
                log.log(Level.SEVERE, "Exception on the main thread", failed);
            }
        }
    }

    /** Queues work for the main thread. */
    void onMainThread(Runnable work) {
        mainQueue.add(work);
    }

    boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    /** Runs work on the async pool (host work, not a plugin task). */
    void onPool(Runnable work) {
        async.execute(work);
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return start(plugin, task, true, 0, 0);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return start(plugin, task, false, 0, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return start(plugin, task, true, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return start(plugin, task, false, delay, Math.max(1, period));
    }

    // Further members of Bukkit's scheduler, ready for when the stand-in API declares them.

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return start(plugin, task, true, delay, Math.max(1, period));
    }

    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return start(plugin, task, false, delay, 0);
    }

    public void cancelTask(int id) {
        for (Task task : tasks) {
            if (task.id == id) task.cancel();
        }
    }

    public void cancelTasks(Plugin plugin) {
        for (Task task : tasks) {
            if (task.owner == plugin) task.cancel();
        }
    }

    public boolean isQueued(int id) {
        for (Task task : tasks) {
            if (task.id == id) return true;
        }
        return false;
    }

    private Task start(Plugin plugin, Runnable work, boolean sync, long delay, long period) {
        if (plugin == null || work == null) throw new IllegalArgumentException("Plugin and task cannot be null");
        Task task = new Task(ids.incrementAndGet(), plugin, work, sync, period);
        tasks.add(task);
        task.schedule(delay);
        return task;
    }

    /** Stops the timer and waits a little for running async tasks. */
    void shutdown() {
        for (Task task : tasks) task.cancel();
        timer.shutdownNow();
        async.shutdown();
        try {
            async.awaitTermination(3, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    private final class Task implements BukkitTask {
        final int id;
        final Plugin owner;
        final Runnable work;
        final boolean sync;
        final long period;
        volatile boolean cancelled;
        volatile ScheduledFuture<?> pending;

        Task(int id, Plugin owner, Runnable work, boolean sync, long period) {
            this.id = id;
            this.owner = owner;
            this.work = work;
            this.sync = sync;
            this.period = period;
        }

        void schedule(long delayTicks) {
            if (cancelled) return;
            if (delayTicks <= 0) {
                dispatch();
            } else {
                try {
                    pending = timer.schedule(this::dispatch, delayTicks * TICK_MILLIS, TimeUnit.MILLISECONDS);
                } catch (java.util.concurrent.RejectedExecutionException stopping) {
                    cancel();
                }
            }
        }

        private void dispatch() {
            if (cancelled) return;
            if (sync) {
                onMainThread(this::runOnce);
            } else {
                try {
                    async.execute(this::runOnce);
                } catch (java.util.concurrent.RejectedExecutionException stopping) {
                    cancel();
                }
            }
        }

        private void runOnce() {
            if (cancelled) return;
            try {
                work.run();
            } catch (Throwable failed) {
                log.log(Level.WARNING, "Task #" + id + " for " + owner.getName() + " v"
                        + owner.getDescription().getVersion() + " generated an exception", failed);
            }
            if (period > 0) {
                schedule(period);
            } else {
                tasks.remove(this);
            }
        }

        @Override
        public void cancel() {
            cancelled = true;
            ScheduledFuture<?> future = pending;
            if (future != null) future.cancel(false);
            tasks.remove(this);
        }

        public int getTaskId() {
            return id;
        }

        public Plugin getOwner() {
            return owner;
        }

        public boolean isSync() {
            return sync;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }
}
