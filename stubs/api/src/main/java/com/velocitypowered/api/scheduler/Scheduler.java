/*
 * Stand-in for the Velocity API's com.velocitypowered.api.scheduler.Scheduler, compile-time and
 * example-host use only: the members Connection Guard calls.
 */
package com.velocitypowered.api.scheduler;

import java.util.concurrent.TimeUnit;

public interface Scheduler {

    TaskBuilder buildTask(Object plugin, Runnable runnable);

    interface TaskBuilder {

        TaskBuilder delay(long time, TimeUnit unit);

        TaskBuilder repeat(long time, TimeUnit unit);

        ScheduledTask schedule();
    }
}
