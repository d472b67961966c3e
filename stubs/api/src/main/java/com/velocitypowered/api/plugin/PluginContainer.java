/*
 * Stand-in for the Velocity API's com.velocitypowered.api.plugin.PluginContainer, compile-time and
 * example-host use only: a loaded plugin, its description and its instance.
 */
package com.velocitypowered.api.plugin;

import java.util.Optional;

public interface PluginContainer {

    PluginDescription getDescription();

    Optional<?> getInstance();
}
