/*
 * Stand-in for the Velocity API's com.velocitypowered.api.scheduler.ScheduledTask, compile-time
 * and example-host use only: a scheduled task that can be cancelled.
 */
package com.velocitypowered.api.scheduler;

public interface ScheduledTask {

    void cancel();
}
