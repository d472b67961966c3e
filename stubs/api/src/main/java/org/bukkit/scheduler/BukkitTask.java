/*
 * Stand-in for the Bukkit API's org.bukkit.scheduler.BukkitTask, compile-time and example-host use
 * only: a scheduled task that can be cancelled.
 */
package org.bukkit.scheduler;

public interface BukkitTask {

    void cancel();
}
