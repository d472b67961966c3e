/*
 * Stand-in for the Bukkit API's org.bukkit.event.EventPriority, compile-time and example-host use
 * only: listener order, lowest first.
 */
package org.bukkit.event;

public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
