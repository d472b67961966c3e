/*
 * Stand-in for the Velocity API's com.velocitypowered.api.plugin.PluginDescription, compile-time
 * and example-host use only: a plugin's id, version and jar.
 */
package com.velocitypowered.api.plugin;

import java.nio.file.Path;
import java.util.Optional;

public interface PluginDescription {

    String getId();

    Optional<String> getVersion();

    Optional<Path> getSource();
}
