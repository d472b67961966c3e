/*
 * Stand-in for the Bukkit API's org.bukkit.plugin.EventExecutor, compile-time and example-host use
 * only: the callback of a dynamic event registration.
 */
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface EventExecutor {

    void execute(Listener listener, Event event);
}
