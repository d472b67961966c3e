/*
 * Stand-in example host for Velocity (not Velocity itself), for trying Connection Guard: the
 * scheduler (com.velocitypowered.api.scheduler.Scheduler). A proxy has no main thread, so every
 * task runs on a pool of daemon threads, after its delay and, if repeating, again a period after
 * each run ends. A task's owner is a loaded plugin; a task that throws is logged and keeps its
 * schedule (the tasks themselves: standin.common.Tasks).
 */
package standin.velocity;

import com.velocitypowered.api.scheduler.ScheduledTask;
import com.velocitypowered.api.scheduler.Scheduler;

import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import standin.common.Tasks;

final class HostScheduler implements Scheduler {

    private final VelocityHost host;
    private final Tasks<String> tasks = new Tasks<>(Logger.getLogger("velocity-host"), "velocity-task-");

    HostScheduler(VelocityHost host) {
        this.host = host;
    }

    @Override
    public TaskBuilder buildTask(Object plugin, Runnable runnable) {
        String owner = host.pluginId(plugin);
        return new TaskBuilder() {
            private long delayMillis;
            private long repeatMillis;

            @Override
            public TaskBuilder delay(long time, TimeUnit unit) {
                delayMillis = unit.toMillis(time);
                return this;
            }

            @Override
            public TaskBuilder repeat(long time, TimeUnit unit) {
                repeatMillis = unit.toMillis(time);
                return this;
            }

            @Override
            public ScheduledTask schedule() {
                return tasks.start(new Task(owner, runnable, repeatMillis), delayMillis);
            }
        };
    }

    void shutdown() {
        tasks.shutdown();
    }

    private final class Task extends Tasks.Task<String> implements ScheduledTask {
        Task(String owner, Runnable work, long periodMillis) {
            super(HostScheduler.this.tasks, owner, work, null, periodMillis);
        }

        @Override
        protected String failure() {
            return "Exception in task " + work + " by plugin " + owner;
        }
    }
}
