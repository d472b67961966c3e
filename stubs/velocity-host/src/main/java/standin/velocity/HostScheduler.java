/* Stand-in example host for Velocity (not Velocity itself), for trying Connection Guard: the scheduler. A timer thread hands each due run to a pool of task threads, so tasks run off the console thread; repeating tasks keep their fixed rate, and a task that throws is logged and keeps its schedule. */
package standin.velocity;

import com.velocitypowered.api.scheduler.ScheduledTask;
import com.velocitypowered.api.scheduler.Scheduler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class HostScheduler implements Scheduler {

    private static final Logger LOG = LoggerFactory.getLogger("velocity-host");

    private final VelocityHost host;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(daemon("velocity-timer"));
    private final ExecutorService pool = Executors.newCachedThreadPool(daemon("velocity-task"));

    HostScheduler(VelocityHost host) {
        this.host = host;
    }

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        AtomicInteger n = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + "-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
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
                Runnable run = () -> pool.execute(() -> {
                    try {
                        runnable.run();
                    } catch (RuntimeException | LinkageError e) {
                        LOG.error("Exception in task {} by plugin {}", runnable, owner, e);
                    }
                });
                ScheduledFuture<?> future = repeatMillis > 0
                        ? timer.scheduleAtFixedRate(run, delayMillis, repeatMillis, TimeUnit.MILLISECONDS)
                        : timer.schedule(run, delayMillis, TimeUnit.MILLISECONDS);
                return () -> future.cancel(false);
            }
        };
    }

    void shutdown() {
        timer.shutdownNow();
        pool.shutdown();
        try {
            pool.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
