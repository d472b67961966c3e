/*
 * Stand-in for the Bukkit API's org.bukkit.event.Listener, compile-time and example-host use only:
 * the marker for event listeners.
 */
package org.bukkit.event;

public interface Listener {
}
