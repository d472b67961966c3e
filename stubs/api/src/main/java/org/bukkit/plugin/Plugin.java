/*
 * Stand-in for the Bukkit API's org.bukkit.plugin.Plugin, compile-time and example-host use only:
 * the members Connection Guard calls.
 */
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {

    String getName();

    Server getServer();

    PluginDescriptionFile getDescription();

    File getDataFolder();

    Logger getLogger();
}
