/*
 * Stand-in for the Bukkit API's org.bukkit.event.Event, compile-time and example-host use only: the
 * base of every event Connection Guard listens to.
 */
package org.bukkit.event;

public abstract class Event {
}
