/*
 * Stand-in example host, playing a Spigot server's scheduler (org.bukkit.scheduler.BukkitScheduler):
 * sync tasks run on the host's main thread, which works through a queue (console lines, joins and
 * plugin tasks alike), async tasks on a pool of daemon threads. Delays and periods are in ticks
 * of 50 ms; a repeating task is scheduled again after each run. A task that throws is logged
 * and, if repeating, keeps its schedule (the tasks themselves: standin.common.Tasks).
 */
package standin.spigot;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

import standin.common.Tasks;

final class HostScheduler implements BukkitScheduler {

    static final long TICK_MILLIS = 50;

    private final Logger log;
    private final BlockingQueue<Runnable> mainQueue = new LinkedBlockingQueue<>();
    private final Tasks<Plugin> tasks;
    private volatile Thread mainThread;

    HostScheduler(Logger log) {
        this.log = log;
        this.tasks = new Tasks<>(log, "Async Task Thread #");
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
        tasks.onPool(work);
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
        tasks.cancel(id);
    }

    public void cancelTasks(Plugin plugin) {
        tasks.cancel(plugin);
    }

    public boolean isQueued(int id) {
        return tasks.isQueued(id);
    }

    /** Delay and period in ticks. */
    private Task start(Plugin plugin, Runnable work, boolean sync, long delay, long period) {
        if (plugin == null || work == null) throw new IllegalArgumentException("Plugin and task cannot be null");
        return tasks.start(new Task(plugin, work, sync, period * TICK_MILLIS), delay * TICK_MILLIS);
    }

    /** Stops the timer and waits a little for running async tasks. */
    void shutdown() {
        tasks.shutdown();
    }

    private final class Task extends Tasks.Task<Plugin> implements BukkitTask {
        final boolean sync;

        Task(Plugin owner, Runnable work, boolean sync, long periodMillis) {
            super(HostScheduler.this.tasks, owner, work, sync ? HostScheduler.this::onMainThread : null, periodMillis);
            this.sync = sync;
        }

        @Override
        protected String failure() {
            return "Task #" + id + " for " + owner.getName() + " v" + owner.getDescription().getVersion()
                    + " generated an exception";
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
    }
}
