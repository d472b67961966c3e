/*
 * Stand-in for the Velocity API's com.velocitypowered.api.event.proxy.ProxyInitializeEvent,
 * compile-time and example-host use only: the lifecycle event a Connection Guard plugin class
 * subscribes to.
 */
package com.velocitypowered.api.event.proxy;

public final class ProxyInitializeEvent {
}
