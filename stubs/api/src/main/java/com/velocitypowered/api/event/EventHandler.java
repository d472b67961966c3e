/*
 * Stand-in for the Velocity API's com.velocitypowered.api.event.EventHandler, compile-time and
 * example-host use only: a handler registered for one event type.
 */
package com.velocitypowered.api.event;

@FunctionalInterface
public interface EventHandler<E> {

    void execute(E event);
}
