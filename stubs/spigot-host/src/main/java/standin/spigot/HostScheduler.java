/*
 * Stand-in example host, playing a Spigot server's scheduler (org.bukkit.scheduler.BukkitScheduler):
 * plugin tasks run on the host's main thread, which works through a queue (console lines, joins and
 * plugin tasks alike), host work on a pool of daemon threads. Delays are in ticks of 50 ms. A task
 * that throws is logged (the tasks themselves: standin.common.Tasks).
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

    HostScheduler(Logger log) {
        this.log = log;
        this.tasks = new Tasks<>(log, "Async Task Thread #");
    }

    /** Runs the main thread's queue until running turns false. */
    void runMainThread(BooleanSupplier running) {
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

    /** Runs work on the async pool (host work, not a plugin task). */
    void onPool(Runnable work) {
        tasks.onPool(work);
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return start(plugin, task, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return start(plugin, task, delay);
    }

    public void cancelTasks(Plugin plugin) {
        tasks.cancel(plugin);
    }

    /** Delay in ticks. */
    private Task start(Plugin plugin, Runnable work, long delay) {
        if (plugin == null || work == null) throw new IllegalArgumentException("Plugin and task cannot be null");
        return tasks.start(new Task(plugin, work), delay * TICK_MILLIS);
    }

    /** Stops the timer and waits a little for running async tasks. */
    void shutdown() {
        tasks.shutdown();
    }

    private final class Task extends Tasks.Task<Plugin> implements BukkitTask {
        Task(Plugin owner, Runnable work) {
            super(HostScheduler.this.tasks, owner, work, HostScheduler.this::onMainThread, 0);
        }

        @Override
        protected String failure() {
            return "Task #" + id + " for " + owner.getName() + " v" + owner.getDescription().getVersion()
                    + " generated an exception";
        }
    }
}
