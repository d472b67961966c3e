/*
 * Stand-in for the Bukkit API's org.bukkit.scheduler.BukkitScheduler, compile-time and example-host
 * use only: the members a Connection Guard plugin class uses. Delays and periods are in ticks.
 */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {

    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);
}
