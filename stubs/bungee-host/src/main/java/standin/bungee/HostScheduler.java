/*
 * Stand-in example host, playing a BungeeCord proxy's scheduler
 * (net.md_5.bungee.api.scheduler.TaskScheduler): a proxy has no main thread, so every task runs
 * on a pool of daemon threads, after its delay and, if repeating, again a period after each run
 * ends. Tasks have ids and owners and can be cancelled one by one or per plugin; a task that
 * throws is logged and keeps its schedule (the tasks themselves: standin.common.Tasks).
 */
package standin.bungee;

import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

import standin.common.Tasks;

final class HostScheduler implements TaskScheduler {

    private final Tasks<Plugin> tasks;
    private final Unsafe unsafe = Plugin::getExecutorService;

    HostScheduler(Logger log) {
        this.tasks = new Tasks<>(log, "Task Thread #");
    }

    /** Runs host work on the pool (not a plugin task). */
    void onPool(Runnable work) {
        tasks.onPool(work);
    }

    @Override
    public void cancel(int id) {
        tasks.cancel(id);
    }

    @Override
    public void cancel(ScheduledTask task) {
        task.cancel();
    }

    @Override
    public int cancel(Plugin plugin) {
        return tasks.cancel(plugin);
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
        return tasks.start(new Task(owner, task, unit.toMillis(period)), unit.toMillis(delay));
    }

    @Override
    public Unsafe unsafe() {
        return unsafe;
    }

    void shutdown() {
        tasks.shutdown();
    }

    private final class Task extends Tasks.Task<Plugin> implements ScheduledTask {
        Task(Plugin owner, Runnable work, long periodMillis) {
            super(HostScheduler.this.tasks, owner, work, null, periodMillis);
        }

        @Override
        protected String failure() {
            return "Task " + id + " of " + owner.getDescription().getName() + " encountered an exception";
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
    }
}
