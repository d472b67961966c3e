/*
 * Stand-in for the Velocity API's com.velocitypowered.api.plugin.PluginManager, compile-time and
 * example-host use only: the members Connection Guard and its plugin class call.
 */
package com.velocitypowered.api.plugin;

import java.util.Optional;

public interface PluginManager {

    Optional<PluginContainer> getPlugin(String id);

    Optional<PluginContainer> fromInstance(Object instance);
}
