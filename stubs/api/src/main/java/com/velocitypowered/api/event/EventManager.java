/*
 * Stand-in for the Velocity API's com.velocitypowered.api.event.EventManager, compile-time and
 * example-host use only: the members Connection Guard calls.
 */
package com.velocitypowered.api.event;

public interface EventManager {

    /** Registers the listener's @Subscribe methods. */
    void register(Object plugin, Object listener);

    <E> void register(Object plugin, Class<E> eventClass, PostOrder postOrder, EventHandler<E> handler);
}
