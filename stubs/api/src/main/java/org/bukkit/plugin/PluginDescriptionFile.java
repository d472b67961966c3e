/*
 * Stand-in for the Bukkit API's org.bukkit.plugin.PluginDescriptionFile, compile-time and
 * example-host use only: a plugin's name and version.
 */
package org.bukkit.plugin;

public final class PluginDescriptionFile {

    private final String name;
    private final String version;

    public PluginDescriptionFile(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
